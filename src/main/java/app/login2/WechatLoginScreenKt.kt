/*
 * Renders the login and account-binding screen purely from a WechatLoginState and passes every
 * user action to caller-supplied callbacks, so login state is never changed here. The only local
 * state is the privacy-document flag, which is shared with the block content so its link can swap
 * the whole screen for the legal document. The top bar and a scrollable, width-capped content
 * column render first. The phone-login bottom sheet and the debug confirmation dialog are composed
 * on top of them while their state flags are set.
 */
package app.login2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.LocalAppMessage
import app.ui.components.ConfirmDialog as showConfirmDialog
import app.ui.legal.LegalDocumentScreen
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * 微信 / 手机号登录页。
 *
 * @param onConsumeMessage 提示消息展示后回调
 * @param onContinueBrowsing 不登录、匿名继续浏览
 * @param onBack 返回上一页
 */
@Composable
public fun WechatLoginScreen(
    state: WechatLoginState,
    onRequestLogin: () -> Unit,
    onDismissMockConfirm: () -> Unit,
    onConfirmMock: () -> Unit,
    onSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onContinueBrowsing: () -> Unit,
    onBack: () -> Unit,
    onBindPhone: () -> Unit = {},
    onBindWechat: () -> Unit = {},
    onPhoneLogin: () -> Unit = {},
    onDismissPhoneSheet: () -> Unit = {},
    onPhoneChange: (String) -> Unit = {},
    onCodeChange: (String) -> Unit = {},
    onSendCode: () -> Unit = {},
    onSubmitPhoneLogin: () -> Unit = {},
    onLocalNumberLogin: () -> Unit = {},
    onRetry: () -> Unit = {},
) {
    // Colors are read once here and passed down as parameters, so the content and icon composables
    // take them from their caller.
    val colors = AppTheme.colors
    // The notification host is handed to the content so the privacy link can report a missing
    // document, and it also shows phoneLabel below.
    val message = LocalAppMessage.current

    // Keyed on isAutoLogin, this effect calls onSuccess each time the flag becomes true, including
    // on first composition; a change back to false re-runs the effect but does nothing.
    LaunchedEffect(state.isAutoLogin) {
        if (state.isAutoLogin) {
            onSuccess()
        }
    }

    // remember keeps the flag across recompositions only while this composable stays in the
    // composition; it starts false, so the login layout shows first.
    val showPrivacy = remember { mutableStateOf(false) }

    // Both conditions are needed: with the flag set but privacyInfo null, the normal screen
    // renders. While the document is shown, nothing below is composed, so the phone sheet, debug
    // dialog and phoneLabel effect are all skipped until onBack clears the flag.
    if (showPrivacy.value && state.privacyPolicy != null) {
        LegalDocumentScreen(
            document = state.privacyPolicy,
            onBack = { showPrivacy.value = false },
        )
        return
    }

    // phoneLabel works as a one-shot message: a non-null value is shown, then onConsumeMessage
    // reports it as shown, and null does nothing. Setting the same text again without changing it
    // first leaves the key unchanged, so it is not shown again.
    LaunchedEffect(state.phoneLabel) {
        state.phoneLabel?.let { phone ->
            message.show(phone)
            onConsumeMessage()
        }
    }

    // The column fills the screen with the top bar first and the weighted content box taking the
    // rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "登录绑定",
            onBack = onBack,
            modifier = Modifier.testTag("wechat-login-screen.wechat-login-screen.header"),
        )

        // weight(1f) gives this box all the height left under the top bar, and Center alignment
        // places shorter content in the middle of that space.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            maxHeight
            // Width is capped at contentMaxWidth on wide screens, and verticalScroll lets content
            // taller than the box scroll instead of being clipped. Because padding comes after
            // verticalScroll, the 30 dp top and bottom gaps scroll with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = SizeTokens.contentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = AppTheme.dimens.pagePaddingStart,
                        top = 30.dp,
                        end = AppTheme.dimens.pagePaddingEnd,
                        bottom = 30.dp,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The block layout decides which sections appear and in what order; this screen
                // only supplies data, callbacks and the privacy flag.
                WechatLoginContent(
                    state = state,
                    colors = colors,
                    message = message,
                    showPrivacy = showPrivacy,
                    onRequestLogin = onRequestLogin,
                    onBindWechat = onBindWechat,
                    onBindPhone = onBindPhone,
                    onLocalNumberLogin = onLocalNumberLogin,
                    onPhoneLogin = onPhoneLogin,
                    onContinueBrowsing = onContinueBrowsing,
                    onRetry = onRetry,
                )
            }
        }
    }

    // The sheet stays composed while showPhoneSheet is true; dismissal is only reported through
    // onDismissPhoneSheet, so it closes only once the caller clears the flag.
    if (state.showPhoneSheet) {
        // 中国大陆手机号格式
        val phoneValid = Regex("^1[3-9][0-9]{9}$").matches(state.phoneInput)
        // Submission needs a valid number, a code of exactly six characters and no login or code
        // request running; 13812345678 with code 12345 stays disabled until a sixth character
        // arrives. This one value gates both the login button and the keyboard Done action.
        val canSubmit = phoneValid && state.codeInput.length == 6 && !state.isLoading && !state.isChecking
        // While a login or code send is running the sheet cannot be dismissed.
        AppBottomSheet(
            onDismiss = onDismissPhoneSheet,
            dismissEnabled = !state.isLoading && !state.isChecking,
            title = "手机号登录",
        ) {
            // The focus manager moves focus from the phone field to the code field on Next and
            // releases focus before submitting on Done.
            val focusManager = LocalFocusManager.current
            Spacer(Modifier.height(SizeTokens.spaceS))
            // Disabling the field during both requests keeps the number fixed while a code is
            // being sent or a login is running.
            AppTextField(
                value = state.phoneInput,
                onValueChange = onPhoneChange,
                placeholder = "请输入手机号",
                label = "手机号",
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next,
                onImeAction = { focusManager.moveFocus(FocusDirection.Next) },
                enabled = !state.isLoading && !state.isChecking,
            )
            Spacer(Modifier.height(SizeTokens.spaceM))
            AppText(
                "短信验证码",
                color = colors.textPrimary,
                style = AppTheme.type.label,
            )
            Spacer(Modifier.height(SizeTokens.spaceS))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceL),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Done submits only when canSubmit holds; otherwise the key does nothing, so an
                // invalid number or short code never reaches onSubmitPhoneLogin.
                AppTextField(
                    value = state.codeInput,
                    onValueChange = onCodeChange,
                    placeholder = "6 位验证码",
                    modifier = Modifier.weight(1f),
                    label = "短信验证码",
                    isError = false,
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                    onImeAction = {
                        if (canSubmit) {
                            focusManager.clearFocus()
                            onSubmitPhoneLogin()
                        }
                    },
                    enabled = !state.isLoading,
                )
                // The label takes the first true case: sending, then countdown, then the default.
                // With resendCountdown at 45 and no send running it reads 45s 后重发. The button is
                // enabled only at countdown 0 with a valid number and no request running, and its
                // fixed 116 dp width keeps the code field's width steady as the label changes.
                AppButton(
                    text = if (state.isChecking) {
                        "发送中…"
                    } else if (state.resendCountdown > 0) {
                        "${state.resendCountdown}s 后重发"
                    } else {
                        "获取验证码"
                    },
                    onClick = onSendCode,
                    modifier = Modifier
                        .width(116.dp)
                        .heightIn(min = SizeTokens.controlHeight),
                    style = ButtonStyle.Quiet,
                    size = ButtonSize.Md,
                    enabled = phoneValid && state.resendCountdown == 0 && !state.isChecking && !state.isLoading,
                )
            }
            // The caption below tells the user that unregistered numbers are registered
            // automatically and guest data is kept.
            Spacer(Modifier.height(SizeTokens.spaceL))
            AppText(
                "未注册的手机号将自动注册，当前游客数据保留。",
                color = colors.textSecondary,
                style = AppTheme.type.caption,
            )
            Spacer(Modifier.height(SizeTokens.spaceXL))
            // The button shares the canSubmit gate with the Done key, and its label switches while
            // isLoading is true.
            AppButton(
                text = if (state.isLoading) "正在登录…" else "登录并继续",
                onClick = onSubmitPhoneLogin,
                enabled = canSubmit,
            )
        }
    }

    // The confirmation dialog stays composed as long as isDebugMode is true. Confirming and
    // dismissing are reported through onConfirmMock and onDismissMockConfirm, and isLoading is
    // passed as its loading flag.
    if (state.isDebugMode) {
        val debugConfirmMessage =
            "\u5f53\u524d\u662f\u8054\u8c03\u6a21\u5f0f\uff0c\u4e0d\u4f1a\u6253\u5f00\u5fae\u4fe1\uff1a\u5c06\u7528\u672c\u673a\u6a21\u62df\u6388\u6743\u7801\u5b8c\u6210\u767b\u5f55\uff0c\u670d\u52a1\u7aef\u636e\u6b64\u6d3e\u751f\u56fa\u5b9a\u7684\u6a21\u62df\u5fae\u4fe1\u8eab\u4efd\uff08\u540c\u4e00\u8bbe\u5907\u91cd\u590d\u6388\u6743\u5373\u540c\u4e00\u8eab\u4efd\uff09\u3002"
        showConfirmDialog(
            title = "\u6a21\u62df\u5fae\u4fe1\u6388\u6743\uff1f",
            message = debugConfirmMessage,
            onConfirm = onConfirmMock,
            onDismiss = onDismissMockConfirm,
            confirmText = "\u6a21\u62df\u6388\u6743",
            loading = state.isLoading,
        )
    }
}
