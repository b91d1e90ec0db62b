package com.ad.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stub server and the app under Robolectric (AdApp, then MainActivity);
 * after the app settles, the screen is written as a PNG to the path in system property start.png
 * (default target/start.png). Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun start() {
        val settleUntil = System.currentTimeMillis() + 4_000
        compose.settleUntil { System.currentTimeMillis() > settleUntil }
        // Every window on screen, the activity's and any dialog or sheet above it, in order.
        val windows = WindowManagerGlobal.getInstance().windowViews
        val image = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        for (window in windows) {
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen written to $file")
    }
}
