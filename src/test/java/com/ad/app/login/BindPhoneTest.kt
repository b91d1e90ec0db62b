/*
 * Drives the phone-binding form end to end against the stub backend. It signs in a seed account,
 * then strips that account's phone on the server so the form appears. It requests an SMS code and
 * reads the issued code straight from the stub's state. A deliberately different code must bring
 * up the server's error text. The real code then replaces it in the same field, and the bind must
 * show up in both the server record and the session's user. The rule chain starts the backend
 * outside the activity rule, so the app never runs without it.
 */
package com.ad.app.login

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding a phone to a signed-in account with the SMS code the stub sent, from the app's start (the profile editor's 手机号, which then shows it). */
@RunWith(RobolectricTestRunner::class)
class BindPhoneTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    @Test
    fun aWrongCodeShowsTheServersMessageAndTheRightOneBindsThePhone() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000002")
        // The seed account without its phone, so the form shows.
        synchronized(backend.server.state) { backend.server.state.users.getValue("u1002").remove("phone") }
        compose.openProfileEdit("手机号")
        compose.settleUntil { compose.shows("获取验证码") }

        val phone = "13800000123"
        compose.onNodeWithTag("bind-phone-screen.bind-phone-screen.input").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        // Waits for two things: the stub must have recorded a code for this number, and the 获取验证码
        // label must be gone from the screen. Reading the code before the first holds would make
        // getValue throw.
        compose.settleUntil { synchronized(backend.server.state) { backend.server.state.smsCodes.containsKey(phone) } && !compose.shows("获取验证码") }
        val code = synchronized(backend.server.state) { backend.server.state.smsCodes.getValue(phone) }

        val codeInput = compose.onNodeWithTag("bind-phone-screen.bind-phone-screen.input-2")
        // Picks a code that always differs from the issued one. If the stub issued 000000, 111111
        // is typed; otherwise 000000 is typed.
        codeInput.performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("绑定并继续").performClick()
        compose.settleUntil { compose.shows("验证码错误或已过期") }

        // Replacement overwrites the wrong digits rather than appending to them, so the field
        // holds exactly the issued code.
        codeInput.performTextReplacement(code)
        compose.onNodeWithText("绑定并继续").performClick()
        compose.settleUntil { compose.shows("手机号绑定成功") }
        assertEquals(phone, synchronized(backend.server.state) { backend.server.state.users.getValue("u1002").getString("phone") })
        assertEquals(phone, compose.services.sessionService.user.value?.phone)

        // Back on the profile editor, which now reads the bound phone.
        compose.onNodeWithText("返回").performClick()
        // The editor masks the bound number, keeping its first three and last four digits, so
        // 13800000123 reads as 138****0123.
        compose.settleUntil { compose.shows("编辑资料") && compose.shows("138****0123") }
    }
}
