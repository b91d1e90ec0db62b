/*
 * Shows a text-style link that either opens the privacy document, by setting the flag shared with
 * WechatLoginScreen, or shows a notice when no document is loaded.
 */
package app.login2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.NotifyState

@Composable
internal fun PrivacyLink(
    state: WechatLoginState,
    message: NotifyState,
    showPrivacy: MutableState<Boolean>,
) {
    AppButton(
        text = "查看隐私政策",
        onClick = { showPrivacyOrToast(state, message, showPrivacy) },
        style = ButtonStyle.Text,
        size = ButtonSize.Sm,
        enabled = !state.isLoading,
        testTag = "wechat-login-screen.wechat-login-screen.button-4",
    )
}

/**
 * The check runs at click time against the state captured at the last composition; setting the
 * flag makes the screen replace itself with the document on its next composition.
 */
private fun showPrivacyOrToast(
    state: WechatLoginState,
    message: NotifyState,
    showPrivacy: MutableState<Boolean>,
) {
    if (state.privacyInfo != null) {
        showPrivacy.value = true
    } else {
        message.show("隐私政策暂不可用，请稍后重试")
    }
}
