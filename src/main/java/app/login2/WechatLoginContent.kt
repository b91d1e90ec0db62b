/*
 * Maps the block names of the "wechat_login" layout to composables: brand header, welcome text,
 * auth options and privacy link. Only the welcome entry reads its block. Every callback and the
 * shared privacy flag pass straight through from the screen.
 */
package app.login2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.LayoutBlock
import app.ui.blocks.BlockLayout
import app.ui.components.BrandHeader
import app.ui.components.NotifyState
import app.ui.theme.AppColors

/**
 * Only these four block names have composables here; which of them appear, and in what order, is
 * left to BlockLayout and the named layout.
 */
@Composable
internal fun WechatLoginContent(
    state: WechatLoginState,
    colors: AppColors,
    message: NotifyState,
    showPrivacy: MutableState<Boolean>,
    onRequestLogin: () -> Unit,
    onBindWechat: () -> Unit,
    onBindPhone: () -> Unit,
    onLocalNumberLogin: () -> Unit,
    onPhoneLogin: () -> Unit,
    onContinueBrowsing: () -> Unit,
    onRetry: () -> Unit,
) {
    // 登录页各区块交由 "wechat_login" 布局配置渲染
    BlockLayout(
        "wechat_login",
        mapOf(
            "brand" to @Composable { _: LayoutBlock -> BrandHeader() },
            "welcome" to @Composable { block: LayoutBlock -> WelcomeText(block, colors) },
            "auth" to @Composable { _: LayoutBlock ->
                AuthOptions(
                    state = state,
                    colors = colors,
                    onRetry = onRetry,
                    onBindWechat = onBindWechat,
                    onBindPhone = onBindPhone,
                    onRequestLogin = onRequestLogin,
                    onLocalNumberLogin = onLocalNumberLogin,
                    onPhoneLogin = onPhoneLogin,
                    onContinueBrowsing = onContinueBrowsing,
                )
            },
            "legal" to @Composable { _: LayoutBlock -> PrivacyLink(state, message, showPrivacy) },
        ),
    )
}
