/*
 * Joins a family from the scan screen, reached from the mine tab through its content description.
 * showQr encodes text with ZXing and hands it as a frame's Y plane to
 * ProcessCameraProvider.showFrame, which the scan screen's camera analysis reads. The first test
 * shows the code before opening the screen; the second types a number first and shows an invite
 * link after. The camera permission is granted through Robolectric's shadow application before
 * scanning, and the frame is cleared after every test so it does not carry over.
 */
package com.ad.app.family

import android.Manifest
import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.FamilyRoutes

/** Joining a family from the scan screen: a QR code the camera stand-in sees, or the number typed. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private val state get() = backend.server.state

    /**
     * Clears the shown frame so a code from one test is not seen by the next.
     */
    @After
    fun hideFrame() = ProcessCameraProvider.showFrame(null, 0, 0)

    private fun click(text: String) =
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Shows [text] as a QR code to the stand-in camera, as the Y plane of a frame. */
    private fun showQr(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Row-major: index i is pixel (i % 240, i / 240); a set module becomes 0 (dark) and an
        // unset one −1, which is 0xFF as an unsigned luminance (bright).
        val bytes = ByteArray(240 * 240) { i -> if (matrix[i % 240, i / 240]) 0 else -1 }
        ProcessCameraProvider.showFrame(bytes, 240, 240)
    }

    /** From the app's start: the mine tab's 扫一扫. */
    private fun showScan() {
        compose.startAtHome()
        click("我的")
        // The scan entry has no text, so it is found by its content description.
        compose.settleUntil { compose.onAllNodesWithContentDescription("扫一扫").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("扫一扫").onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun seedFamily(): String {
        // Waits for the app's user before seeding, so the family is created with the app already
        // signed in.
        compose.settleUntil { compose.services.storage.userId != null }
        return synchronized(state) { FamilyRoutes.create(state, "u-leader", "王家") }
    }

    @Test
    fun aScannedFamilyCodeOpensTheJoinSheetAndJoins() {
        // Without the granted camera permission the screen would not read frames.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val no = seedFamily()
        // The code is shown before the screen opens, so the first frames analysed already carry
        // it.
        showQr(no)
        showScan()
        compose.settleUntil { compose.shows("确认加入") }
        click("确认加入")
        compose.settleUntil { compose.shows("家庭编号 $no") }
        val user = compose.services.storage.userId!!
        // The scanned number joined the app's user to that family.
        assertEquals(no, synchronized(state) { FamilyRoutes.membership(state, user)!!.getString("family_no") })
    }

    @Test
    fun aTypedNumberOfAFullFamilyIsRefusedAndAScannedInviteLinkGoesToTheInviteStore() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val no = seedFamily()
        // Four joins plus the leader make five members, so the family is full.
        synchronized(state) { (1..4).forEach { FamilyRoutes.join(state, no, "u$it") } }
        showScan()
        compose.settleUntil { compose.shows("手动输入家庭编号") }
        click("手动输入家庭编号")
        compose.onNodeWithTag("scan-screen.code.input", useUnmergedTree = true).performTextInput(no)
        click("识别并查看家庭")
        compose.settleUntil { compose.shows("该家庭已满员") }
        click("知道了")
        // An invite link, unlike a family number, is routed to the invite link resolver.
        showQr("adapp://invite?code=12345678")
        // The resolver's code becomes the link's code parameter.
        compose.settleUntil { compose.services.inviteLinkResolver.code.value == "12345678" }
    }
}
