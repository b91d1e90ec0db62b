/*
 * Exercises the profile editor for a phone-login account. showProfileEdit signs in with a seeded
 * phone number, opens the editor and waits until the server's stored nickname is on screen. Checks
 * then compare the screen with a fresh copy of the user record that user() reads from the stub
 * under its lock. Avatar changes go through pick, which answers the screen's image-picker request
 * with a file Uri through Robolectric. NATIVE graphics mode lets Bitmap really encode and decode
 * JPEGs.
 */
package com.ad.app.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import coil.imageLoader
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.login.openProfileEdit
import com.ad.app.login.signInSeed
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile editor, from the app's start (the mine tab's profile card) for a phone-login account; real JPEGs need native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileEditTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Copies the record by serializing it again under the state's lock, so assertions read a
     * snapshot and not the stub's live object. getValue throws if the signed-in id has no record.
     */
    private fun user(): JSONObject = synchronized(backend.server.state) {
        JSONObject(backend.server.state.users.getValue(compose.services.storage.userId!!).toString())
    }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun showProfileEdit() {
        compose.startAtHome()
        compose.signInSeed(backend, "13800000009")
        compose.openProfileEdit()
        // Waiting for the nickname as well as the save button means the field was filled from the
        // server before any test replaces its text.
        compose.settleUntil { compose.shows("保存昵称") && compose.shows(user().getString("nickname")) }
    }

    /** Hands the picker's result to the screen's launcher: the image at [file]. */
    private fun pick(file: File) {
        click("更换头像")
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        // The click above must have started an activity for result, which is taken from the queue
        // here. The reply carries only the file Uri, with RESULT_OK.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun nicknameAndBasicsAreSavedOnTheServerAndShown() {
        showProfileEdit()
        // The padding spaces check trimming: the server must end up with "新昵称" without them.
        compose.onNode(hasSetTextAction()).performTextReplacement("  新昵称  ")
        click("保存昵称")
        compose.settleUntil { compose.shows("资料已保存") }
        assertEquals("新昵称", user().getString("nickname"))
        assertTrue(compose.shows("新昵称"))

        click("性别")
        click("女")
        click("下一步")
        click("青年 · 硬刚生活")
        click("完成")
        // The gender picked as 女 must be stored as "female" and the age stage as "young". The
        // dialog counts as closed once 完成 is no longer shown.
        compose.settleUntil { !compose.shows("完成") && user().optString("gender") == "female" }
        assertEquals("young", user().getString("age_stage"))
        assertTrue(compose.shows("女") && compose.shows("青年 · 硬刚生活"))
    }

    @Test
    fun anUnsavedNicknameEditSurvivesSavingTheBasics() {
        showProfileEdit()
        // This edit is never saved. The field must still hold it after the basics dialog saves and
        // the screen updates.
        compose.onNode(hasSetTextAction()).performTextReplacement("还没保存的昵称")
        click("性别")
        click("女")
        click("下一步")
        click("青年 · 硬刚生活")
        click("完成")
        compose.settleUntil { !compose.shows("完成") && user().optString("gender") == "female" && compose.shows("青年 · 硬刚生活") }
        compose.onNode(hasSetTextAction()).assert(hasText("还没保存的昵称"))
    }

    @Test
    fun aPickedAvatarIsUploadedServedAndShownAndCanBeReset() {
        showProfileEdit()
        // A text file with a .jpg name goes first, so the read-failure message must appear without
        // any upload.
        val unreadable = File.createTempFile("broken", ".jpg").apply { writeText("not an image") }
        pick(unreadable)
        compose.settleUntil { compose.shows("读取图片失败，请换一张试试") }

        val photo = File.createTempFile("photo", ".jpg")
        // A 400×300 solid red bitmap, compressed at JPEG quality 90, gives a real image that the
        // app can decode and upload.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        pick(photo)
        compose.settleUntil { compose.shows("头像已保存") }
        val url = user().getString("avatar_url")
        assertTrue(url.startsWith("/app/media/avatars/"))
        // Coil fetched the stored image from the stub and holds it under its address.
        val loader = compose.activity.imageLoader
        // Cache keys are full addresses while avatar_url is a server path, so a suffix match shows
        // the image was fetched from the stub.
        compose.settleUntil { loader.memoryCache?.keys.orEmpty().any { it.key.endsWith(url) } }

        click("恢复默认头像")
        compose.settleUntil { compose.shows("已恢复默认头像") }
        // A reset stores an empty avatar_url instead of dropping the field; getString would throw
        // on a missing key.
        assertEquals("", user().getString("avatar_url"))
    }

    @Test
    fun aBlankNicknameIsRefusedWithoutTheServer() {
        showProfileEdit()
        val before = user().getString("nickname")
        // A name made only of spaces trims to empty, which the screen refuses with the 1–32
        // message. The stored nickname must stay as it was.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        click("保存昵称")
        compose.settleUntil { compose.shows("昵称应为 1–32 个字") }
        assertEquals(before, user().getString("nickname"))
    }
}
