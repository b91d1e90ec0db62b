/*
 * Renders the WeChat binding screen purely from a BindWechatState and reports every user action
 * through callbacks, never changing state itself. The scrolling body shows one of three views: a
 * loading placeholder, a load error with retry, or the bound/unbound card with its action buttons.
 * The unbind, rebind and mock-authorisation dialogs and the result sheet sit outside the column.
 * Each is driven by its own state field, so the caller opens and closes them by updating state. A
 * transient message is forwarded to the shared message host and then reported back through
 * onConsumeMessage.
 */
package wechatlogin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.theme.AppDimens
import app.ui.theme.AppTheme
import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.ConfirmDialog
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.AppText
import app.ui.components.ActionButton
import app.ui.components.AvatarView
import app.ui.components.ButtonVariant
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.ScrollColumn

@Composable
fun BindWechatScreen(
    state: BindWechatState,
    onRequestWxBind: () -> Unit,
    onDismissWxRebindConfirm: () -> Unit,
    onConfirmWxRebind: () -> Unit,
    onDismissMockAuth: () -> Unit,
    onConfirmMockAuth: () -> Unit,
    onDismissSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onRequestUnbind: () -> Unit,
    onDismissUnbind: () -> Unit,
    onUnbind: () -> Unit,
    onRetry: () -> Unit
) {
    val colors = AppTheme.colors
    // Message host supplied by an enclosing composition local; this screen only writes messages to
    // it.
    val messageState = LocalAppMessage.current
    // Show a pending message once, then let the caller mark it consumed.
    LaunchedEffect(state.message) {
        state.message?.let {
            messageState.show(it)
            onConsumeMessage()
        }
    }
    // Read once so the bound label below can fall back when it is null.
    val nickname = state.nickname
    Column(modifier = modifier.fillMaxSize().background(Color.Transparent), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(title = "微信身份", onBack = onBack, modifier = Modifier.testTag("bind-wechat-screen.bind-wechat-screen.header"))
        // Content width is capped at 332dp, with the page padding applied inside that cap.
        ScrollColumn(modifier = Modifier.widthIn(max = 332.dp).padding(start = AppTheme.dimens.pageStart, end = AppTheme.dimens.pageEnd), content = {
            when {
                // Branch order matters: loading wins over everything, so neither the error view
                // nor any button shows while isLoading is true.
                state.isLoading -> AppLoadingBlock()
                !state.isStatusReady -> {
                    // A null statusError still produces the error view, using the fixed fallback
                    // text.
                    ErrorState(message = state.statusError ?: "绑定状态加载失败", onRetry = onRetry)
                }
                else -> {
                    // When the status is ready but statusError is set, the error appears as an
                    // inline notice with retry above the card instead of replacing it.
                    state.statusError?.let { statusText -> NoticeBar(text = statusText, actionLabel = "重试", onAction = onRetry); Spacer(modifier = Modifier.height(AppDimens.spacingMedium)) }
                    AppCard(contentPadding = PaddingValues(horizontal = AppTheme.dimens.cardPadding, vertical = 24.dp), testTag = "bind-wechat-screen.bind-wechat-screen.card") {
                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall), horizontalAlignment = Alignment.CenterHorizontally) {
                            AvatarView(url = state.profile.avatarUrl, size = 72.dp)
                            AppText(if (state.isBound) "已绑定微信" else "尚未绑定微信", color = colors.textPrimary, style = AppTheme.typography.titleMedium)
                            if (state.isBound) {
                                // A bound account with a null nickname shows a generic bound label
                                // instead of an empty line.
                                AppText(text = nickname ?: "已绑定", color = colors.textSecondary, style = AppTheme.typography.labelLarge)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(AppDimens.spacingLarge))
                    // This only warns; the unbind button below stays usable because its enabled
                    // check also accepts isBound.
                    if (!state.canSwitch) {
                        NoticeBar(text = "微信授权暂不可用，请稍后重试。")
                        Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                    }

                    // Label priority is busy, then bound, then unbound. The button is enabled when
                    // not busy and either bound or canSwitch. With isBound true and canSwitch
                    // false, unbinding stays enabled; with both false, the authorise button is
                    // disabled.
                    ActionButton(
                        text = when {
                            state.isBusy -> "正在处理…"
                            state.isBound -> "解除绑定"
                            else -> "前往微信授权"
                        },
                        onClick = if (state.isBound) onRequestUnbind else onRequestWxBind,
                        modifier = Modifier.fillMaxWidth().testTag("bind-wechat-screen.bind-wechat-screen.button"),
                        enabled = !state.isBusy && (state.isBound || state.canSwitch),
                        loading = state.isBusy,
                        variant = if (state.isBound) ButtonVariant.Ghost else ButtonVariant.Wechat
                    )

                    if (state.isBound) {
                        Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                        // Reuses onRequestWxBind, the same callback as the unbound primary button,
                        // so the caller decides whether the rebind confirmation appears. It needs
                        // canSwitch as well as not being busy.
                        ActionButton(
                            text = "切换微信身份",
                            onClick = onRequestWxBind,
                            modifier = Modifier.fillMaxWidth().testTag("bind-wechat-screen.bind-wechat-screen.button-2"),
                            enabled = !state.isBusy && state.canSwitch
                        )
                        Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                        NoticeBar(text = "切换前请确认账户归属，账户资产按实际身份保留。")
                    }
                }
            }
        })
    }

    // The dialog flags are checked independently, so each dialog appears exactly while its flag is
    // true, and its confirm button shows loading while isBusy.
    if (state.showUnbind) {
        ConfirmDialog(
            title = "解除微信绑定？",
            message = "解绑后该微信将不再关联此账号，请确认仍有可用登录方式。",
            confirmText = "解除绑定",
            loading = state.isBusy,
            onDismiss = onDismissUnbind,
            onConfirm = onUnbind
        )
    }

    if (state.showRebind) {
        ConfirmDialog(
            title = "更换绑定微信？",
            message = "更换后，原微信身份绑定会被覆盖，请确认要关联新的微信账号。",
            confirmText = "确认更换",
            loading = state.isBusy,
            onDismiss = onDismissWxRebindConfirm,
            onConfirm = onConfirmWxRebind
        )
    }

    // Shown whenever isMockMode is true; the dialog never clears the flag itself, since dismissal
    // and confirmation only go through the callbacks.
    if (state.isMockMode) {
        ConfirmDialog(
            title = "模拟微信授权？",
            message = "当前是联调模式，不会打开微信：将用本机模拟授权码完成绑定，服务端据此派生固定的模拟微信身份（同一设备重复授权即同一身份）。",
            confirmText = "模拟授权",
            loading = state.isBusy,
            onDismiss = onDismissMockAuth,
            onConfirm = onConfirmMockAuth
        )
    }

    // A non-null sheetMessage opens the result sheet and becomes its title; dismissing the sheet
    // calls onDismissSuccess.
    state.sheetMessage?.let {
        AppBottomSheet(
            onDismiss = onDismissSuccess,
            testTag = "bind-wechat-screen.bind-wechat-screen.sheet",
            content = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(modifier = Modifier.size(64.dp).background(colors.accentSoft, RoundedCornerShape(AppDimens.cornerRadius)), contentAlignment = Alignment.Center) {
                        ConfiguredIcon(imageVector = AppIcons.wechat, contentDescription = null, modifier = Modifier.size(30.dp), tint = colors.accent)
                    }
                    Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                    AppText(it, color = colors.textPrimary, style = AppTheme.typography.titleMedium)
                    Spacer(modifier = Modifier.height(2.dp))
                    // wasBoundBefore selects the text saying this WeChat identity already belonged
                    // to another account, which is now signed in. Otherwise the text says the
                    // current account can keep being used.
                    AppText(
                        if (state.wasBoundBefore) "该微信已绑定过账号，已为你登录那个账号；本机游客账户仍保留。"
                        else "你可以返回继续使用当前账号。",
                        color = colors.textSecondary,
                        style = AppTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }
                AppSheetActions {
                    // The sheet's only button leaves the screen through onBack, not
                    // onDismissSuccess.
                    ActionButton("返回", onClick = onBack)
                }
            }
        )
    }

}
