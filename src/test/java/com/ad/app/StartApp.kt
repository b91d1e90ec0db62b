package com.ad.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stub server and the app under Robolectric (AdApp, then MainActivity);
 * after the app settles, the screen is written as a PNG to the path in system property start.png
 * (default target/start.png). Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun start() {
        val settleUntil = System.currentTimeMillis() + 4_000
        compose.waitUntil(10_000) { System.currentTimeMillis() > settleUntil }
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen written to $file")
    }
}
