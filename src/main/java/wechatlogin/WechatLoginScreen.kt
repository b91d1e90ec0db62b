/*
 * Renders the WeChat login page as a stateless composable: all data comes from WechatLoginState,
 * and every user action goes out through a callback, so the caller owns every state change. The
 * page body is laid out by TemplateRenderer under the "wechat_login" key, which receives the brand
 * data plus composable blocks for the welcome, auth and legal slots. Two effects react to state: a
 * login flag fires onSuccess, and an error message is sent to the shared message layer and then
 * consumed. A local showPrivacy flag swaps the whole page for the privacy dialog, and mock mode
 * draws a confirmation dialog over the page.
 */
package wechatlogin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.R
import app.ui.components.ActionButton
import components.AppDialog
import components.AppIcon
import app.ui.components.AppIcons
import components.AppNavBar
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import components.LinkButton
import components.LocalAppMessageState
import components.NoticeBar
import legal.LegalDialog
import model.TemplateBlock
import template.TemplateRenderer
import app.theme.AppDimens
import theme.AppTheme

@Composable
fun WechatLoginScreen(
    state: WechatLoginState,
    onRequestLogin: () -> Unit,
    onDismissMockConfirm: () -> Unit,
    onConfirmMock: () -> Unit,
    onSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onContinueBrowsing: () -> Unit,
    onBack: () -> Unit
) {
    // Read once here because the privacy link's onClick is a plain lambda, and a CompositionLocal
    // can only be read during composition.
    val messenger = LocalAppMessageState.current
    val colors = AppTheme.colors

    // 登录成功后回调 onSuccess
    LaunchedEffect(state.isLoggedIn) {
        // Keyed on the flag, so it runs on first composition and on each change. onSuccess fires
        // once per switch to true, and immediately if the state is already logged in on entry.
        if (state.isLoggedIn) onSuccess()
    }

    // 隐私政策弹层：展示时直接返回，不渲染登录页其余内容
    var showPrivacy by remember { mutableStateOf(false) }
    // Both conditions are required. If the policy becomes null while showPrivacy is still true,
    // the page renders again, but the dialog comes back as soon as a policy is available again.
    if (showPrivacy && state.privacyPolicy != null) {
        LegalDialog(
            document = state.privacyPolicy,
            onDismiss = { showPrivacy = false }
        )
        // The early return skips the error effect, the page and the mock dialog. An errorMessage
        // that arrives while the dialog is open is shown once the dialog closes, because the
        // effect re-enters composition with the current key.
        return
    }

    // 把错误消息交给全局消息层显示
    LaunchedEffect(state.errorMessage) {
        // The key is the message text, so the same text shows again only if the caller clears it
        // to null in onConsumeMessage between occurrences. A non-null message left in place is not
        // repeated.
        state.errorMessage?.let {
            messenger.show(it)
            onConsumeMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppNavBar(
            title = "微信登录",
            onBack = onBack,
            testId = "wechat-login-screen.wechat-login-screen.header"
        )
        // weight(1f) gives this box all height left under the nav bar. contentAlignment centres
        // the inner column when its content is shorter than that height.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            val contentMaxHeight = maxHeight
            val paddingHorizontal = AppTheme.spacing.start
            val paddingEnd = AppTheme.spacing.end
            // widthIn caps the width on wide screens, and fillMaxWidth fills up to that cap.
            // Because verticalScroll comes before padding, the 30dp top and bottom padding sits
            // inside the scrolled content and scrolls with it.
            Column(
                modifier = Modifier
                    .widthIn(max = AppDimens.maxContentWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()) // 串联容器滚动
                    .padding(
                        start = paddingHorizontal,
                        top = 30.dp,
                        end = paddingEnd,
                        bottom = 30.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The map keys must match the block names the "wechat_login" template uses. Which
                // blocks appear, and in what order, is decided by the renderer, not here.
                TemplateRenderer.render(
                    key = "wechat_login",
                    dataSources = mapOf(
                        // brand
                        "brand" to BrandHolder.current(),
                        "welcome" to (@Composable { params: TemplateBlock ->
                            val text = params.getText("text")
                            // Every "{app_name}" occurrence is replaced. For example, "Welcome to
                            // {app_name}" with app_name "X" becomes "Welcome to X", and text
                            // without the placeholder passes through unchanged.
                            val appName = text.replace("{app_name}", stringResource(R.string.app_name))
                            AppText(
                                text = appName,
                                color = colors.titleColor,
                                textAlign = TextAlign.Center,
                                style = AppTheme.typography.title
                            )
                            // The block's show_slogan flag controls the slogan and its leading
                            // spacer together.
                            if (params.getBoolean("show_slogan")) {
                                Spacer(Modifier.height(AppDimens.sloganSpacing))
                                AppText(
                                    text = stringResource(R.string.slogan),
                                    color = colors.sloganColor,
                                    textAlign = TextAlign.Center,
                                    style = AppTheme.typography.caption
                                )
                            }
                            Spacer(Modifier.height(20.dp))
                        }),
                        // auth
                        "auth" to (@Composable { _: TemplateBlock ->
                            // 已绑定微信：不展示登录按钮，给提示 + 返回「我的」
                            if (state.isBound) {
                                // The bound check comes before every login state. A bound account
                                // never sees the login button, whatever isLoggingIn or isPreparing
                                // say.
                                NoticeBar(message = "当前账号已绑定微信，无需重复登录。",)
                                Spacer(Modifier.height(AppDimens.buttonSpacing))
                                ActionButton(
                                    text = "返回我的",
                                    onClick = onBack,
                                    modifier = Modifier.fillMaxWidth(),
                                    variant = ButtonVariant.Primary,
                                    size = ButtonSize.Lg,
                                    testId = "wechat-login-screen.wechat-login-screen.button"
                                )
                            } else {
                                // 微信一键登录
                                val label = when {
                                    // isLoggingIn is tested first, so when both flags are true the
                                    // label reads "正在登录…".
                                    state.isLoggingIn -> "正在登录…"
                                    state.isPreparing -> "正在准备…"
                                    else -> "微信一键登录"
                                }
                                // Enabled only when idle and WeChat is enabled. With
                                // isWechatEnabled false and nothing in progress, the button keeps
                                // the normal label but is disabled, and the hint below explains
                                // why.
                                ActionButton(
                                    text = label,
                                    onClick = onRequestLogin,
                                    modifier = Modifier.fillMaxWidth(),
                                    variant = ButtonVariant.Wechat,
                                    size = ButtonSize.Lg,
                                    enabled = !state.isLoggingIn && !state.isPreparing && state.isWechatEnabled,
                                    icon = {
                                        AppIcon(
                                            AppIcons.wechat,
                                            contentDescription = null,
                                            modifier = Modifier.size(19.dp),
                                            tint = colors.iconColor
                                        )
                                    },
                                    testId = "wechat-login-screen.wechat-login-screen.button-2"
                                )
                                // The hint appears only when WeChat login is switched off, not
                                // while the button is merely busy.
                                if (!state.isWechatEnabled) {
                                    Spacer(Modifier.height(8.dp))
                                    AppText(
                                        text = "微信登录暂未开通，请稍后再试。",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = colors.hintColor,
                                        textAlign = TextAlign.Center,
                                        style = AppTheme.typography.caption
                                    )
                                }
                                Spacer(Modifier.height(AppDimens.buttonSpacing))
                                // The continue-browsing button after this notice gets no enabled
                                // argument, so unlike the login button it does not follow
                                // isLoggingIn or isPreparing.
                                NoticeBar(message = "微信授权仅用于账户身份，不涉及收款授权。")
                                // 暂不登录：继续浏览
                                ActionButton(
                                    text = "暂不登录，继续浏览",
                                    onClick = onContinueBrowsing,
                                    modifier = Modifier.fillMaxWidth(),
                                    variant = ButtonVariant.Text,
                                    size = ButtonSize.Md,
                                    testId = "wechat-login-screen.wechat-login-screen.button-3"
                                )
                            }
                        }),
                        // legal
                        "legal" to (@Composable { _: TemplateBlock ->
                            LinkButton(
                                text = "查看隐私政策",
                                onClick = {
                                    if (state.privacyPolicy != null) {
                                        // Setting the flag makes the next recomposition take the
                                        // early return above. With a null policy the user gets a
                                        // message instead, so the dialog path is never entered
                                        // without a document. The link is disabled while logging
                                        // in.
                                        showPrivacy = true
                                    } else {
                                        messenger.show("隐私政策暂不可用，请稍后重试")
                                    }
                                },
                                enabled = !state.isLoggingIn,
                                variant = ButtonVariant.Text,
                                size = ButtonSize.Sm,
                                testId = "wechat-login-screen.wechat-login-screen.button-4"
                            )
                        })
                    )
                )
            }
        }
    }
    // 模拟授权确认
    if (state.isMockMode) {
        // Composed after the Column, so it is drawn over the page. Its visibility depends only on
        // isMockMode, so closing it is up to the state the caller passes back after confirm or
        // dismiss. loading follows isLoggingIn, so the dialog reflects the login in progress after
        // confirming.
        AppDialog(
            title = "模拟微信授权？",
            message = "当前是联调模式，不会打开微信：将用本机模拟授权码完成登录，服务端据此派生固定的模拟微信身份（同一设备重复授权即同一身份）。",
            onConfirm = onConfirmMock,
            onDismiss = onDismissMockConfirm,
            confirmText = "模拟授权",
            loading = state.isLoggingIn
        )
    }
}
