package identity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.theme.AppDimens
import app.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppImage
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.DividerHelper
import app.ui.components.HeroComponents
import app.ui.components.IconTile
import app.ui.components.ImageSource
import app.ui.components.LocalNavigationStatus
import app.ui.components.ScrollColumn
import app.ui.components.TextInputField
import app.ui.components.infoRow

import util.DateFormatter

@Composable
fun identityScreen(vm: IdentityViewModel, onBack: () -> Unit, onOpenWechatLogin: () -> Unit) {
    identityContent(vm.state, onBack, onOpenWechatLogin, vm::name, vm::idCard, vm::consent, vm::submit, vm::load, vm::consumeMessage)
}

/**
 * Stateless: every edit goes out through the callbacks, and the screen shows whatever state is
 * passed back.
 */
@Composable
internal fun identityContent(state: IdentityState, onBack: () -> Unit, onOpenWechatLogin: () -> Unit, onName: (String) -> Unit, onIdCard: (String) -> Unit, onConsent: (Boolean) -> Unit, onSubmit: () -> Unit, onRetry: () -> Unit, onConsumeMessage: () -> Unit) {
    val colors = AppTheme.colors
    // The effect below is keyed on wechatId, so it runs again only when that value changes. Once
    // it is consumed back to null, a later identical value can post again.
    val messageState = LocalNavigationStatus.current
    // Posts a pending message once and then marks it as consumed.
    LaunchedEffect(state.wechatId) { state.wechatId?.let { messageState.post(it); onConsumeMessage() } }
    Column(Modifier.fillMaxSize().background(Color.Transparent), Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar("实名认证", onBack = onBack, testTag = "identity-screen.identity-screen.header")
        // Order matters. A message wins over isLoading, so an error with its retry (vm::load)
        // still shows while loading is set.
        when {
            state.message != null -> DividerHelper.showMessage(state.message, onRetry)
            state.isLoading -> AppImage.show(ImageSource.Form, Modifier.padding(top = AppTheme.spacing.md))
            else -> ScrollColumn(Modifier.padding(start = AppTheme.spacing.lg, end = AppTheme.spacing.sm)) {
                // Login is checked before verification, so a user who is not logged in always sees
                // the login hint, whatever verifiedIdentity holds.
                if (!state.isWechatLoggedIn) {
                    DividerHelper.showHint("请先微信登录", description = "微信登录后即可核验本人身份，当前账户与积累会保留。", actionText = "微信登录", onAction = onOpenWechatLogin)
                } else if (state.verifiedIdentity.isVerified) {
                    AppCard(testTag = "identity-screen.identity-screen.card") {
                        IconTile(AppIcons.verified)
                        Spacer(Modifier.height(AppDimens.gap))
                        AppText.show("实名认证已完成", color = colors.textPrimary, style = AppTheme.typography.title)
                        Spacer(Modifier.height(18.dp))
                        AppText.show("你的实名信息已核验，以下信息已脱敏。", color = colors.textSecondary, style = AppTheme.typography.body.copy(lineHeight = 20.4.sp))
                        Spacer(Modifier.height(AppDimens.gap))
                        // Null fields render as empty text rather than failing.
                        infoRow("姓名", state.verifiedIdentity.name.orEmpty())
                        infoRow("身份证号码", state.verifiedIdentity.idNumber.orEmpty())
                        infoRow("认证时间", DateFormatter.format(state.verifiedIdentity.verifiedAt))
                    }
                } else {
                    HeroComponents.NoticeBar("请使用本人信息。认证结果以核验渠道返回为准。")
                    Spacer(Modifier.height(12.dp))
                    AppCard(testTag = "identity-screen.identity-screen.card-2") {
                        // Inputs are disabled while submitting, so name, ID card and consent
                        // cannot change during a check.
                        TextInputField.show(state.name, onName, label = "", placeholder = "真实姓名", enabled = !state.isSubmitting, testTag = "identity-screen.identity-screen.input")
                        Spacer(Modifier.height(AppDimens.gap)); infoRow("证件类型", "居民身份证"); Spacer(Modifier.height(AppDimens.gap))
                        TextInputField.show(state.idCard, onIdCard, label = "", placeholder = "证件号码", enabled = !state.isSubmitting, testTag = "identity-screen.identity-screen.input-2")
                        Spacer(Modifier.height(AppDimens.gap))
                        TextInputField.checkbox(state.consent, onConsent, "我确认使用本人信息，并同意将姓名和身份证号码提交至阿里云进行身份核验。", enabled = !state.isSubmitting)
                        Spacer(Modifier.height(AppDimens.gap)); AppText.show("核验成功后加密保存，页面仅展示脱敏信息。", color = colors.textSecondary, style = AppTheme.typography.body.copy(lineHeight = 20.4.sp))
                        Spacer(Modifier.height(12.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Disabled while isSubmitting, so onSubmit cannot fire again until the state
                    // clears that flag.
                    ActionButton.show(if (state.isSubmitting) "正在核验…" else "提交核验", onSubmit, enabled = !state.isSubmitting, loading = state.isSubmitting)
                }
            }
        }
    }
}
