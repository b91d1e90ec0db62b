/*
 * Chooses the login or binding controls to show from WechatLoginState, testing conditions in a
 * fixed order: error, then method loading, then isLegalAccepted, then the login options. Only one
 * branch renders, so an error hides everything else until the state changes. In the login branch,
 * accountStatus flags decide which of the WeChat, phone and guest buttons appear, and isLoading
 * and isChecking disable them while a request runs.
 */
package app.login2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun AuthOptions(
    state: WechatLoginState,
    colors: AppColors,
    onRetry: () -> Unit,
    onBindWechat: () -> Unit,
    onBindPhone: () -> Unit,
    onRequestLogin: () -> Unit,
    onLocalNumberLogin: () -> Unit,
    onPhoneLogin: () -> Unit,
    onContinueBrowsing: () -> Unit,
) {
    // Reading errorText into a local lets the null check smart-cast it to a non-null value for
    // NoticeBar.
    val failure = state.errorText
    if (failure != null) {
        NoticeBar(failure)
        AppButton(
            text = "重试",
            onClick = onRetry,
            enabled = !state.isLoading,
        )
    } else if (state.isFetchingMethods) {
        NoticeBar("正在加载登录方式…")
    } else if (!state.isLegalAccepted) {
        // When isLegalAccepted is false, binding buttons show instead of login. The WeChat label
        // follows isBound, and the phone label shows the bound number whenever phone is set.
        NoticeBar("管理当前账号的登录绑定，已有资产与记录保留。")
        Spacer(Modifier.height(SizeTokens.spaceL))
        AppButton(
            text = if (state.isBound) "微信 · 已绑定" else "绑定微信",
            onClick = onBindWechat,
            style = ButtonStyle.Wechat,
            enabled = !state.isLoading,
        )
        Spacer(Modifier.height(SizeTokens.spaceL))
        // The local lets the null test smart-cast phone; a phone of 138****5678 gives the label
        // 手机号 · 138****5678.
        val phone = state.maskedPhone
        AppButton(
            text = if (phone == null) "绑定手机号" else "手机号 · ${phone}",
            onClick = onBindPhone,
            enabled = !state.isLoading,
        )
    } else {
        val accountStatus = state.accountStatus
        // When isWechatAvailable is false, the WeChat button stays visible but disabled, with a
        // caption beneath it.
        if (accountStatus.canWechatLogin) {
            AppButton(
                text = if (state.isLoading) "正在登录…" else "微信一键登录",
                onClick = onRequestLogin,
                style = ButtonStyle.Wechat,
                size = ButtonSize.Lg,
                enabled = !state.isLoading && !state.isChecking && state.isWechatAvailable,
                testTag = "wechat-login-screen.wechat-login-screen.button-2",
                leadingIcon = { WechatIcon(colors) },
            )
            if (!state.isWechatAvailable) {
                AppText(
                    "微信登录暂不可用，请稍后重试",
                    color = colors.textTertiary,
                    style = AppTheme.type.caption,
                )
            }
            Spacer(Modifier.height(SizeTokens.spaceL))
        }
        // The local-number button appears only when isLocalNumberAvailable is true, while the
        // plain phone-login button shows whenever canPhoneLogin holds.
        if (accountStatus.canPhoneLogin) {
            if (state.isLocalNumberAvailable) {
                AppButton(
                    text = "本机号码一键登录",
                    onClick = onLocalNumberLogin,
                    size = ButtonSize.Lg,
                    enabled = !state.isLoading && !state.isChecking,
                    leadingIcon = { LocalNumberIcon(colors) },
                )
                Spacer(Modifier.height(SizeTokens.spaceL))
            }
            AppButton(
                text = "手机号登录",
                onClick = onPhoneLogin,
                size = ButtonSize.Lg,
                enabled = !state.isLoading && !state.isChecking,
                leadingIcon = { PhoneNumberIcon(colors) },
            )
            Spacer(Modifier.height(SizeTokens.spaceL))
        }
        // This notice always shows in the login branch, between the login buttons and the guest
        // option.
        NoticeBar("登录新账号将保留当前游客数据；登录已有账号进入原账号，资产不会自动合并。")
        // The guest button calls onContinueBrowsing and is disabled while either request runs.
        if (accountStatus.canGuestEnter) {
            AppButton(
                text = "游客进入",
                onClick = onContinueBrowsing,
                style = ButtonStyle.Text,
                enabled = !state.isLoading && !state.isChecking,
                testTag = "wechat-login-screen.wechat-login-screen.button-3",
            )
        }
    }
}
