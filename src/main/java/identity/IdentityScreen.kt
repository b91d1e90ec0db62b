/*
 * Renders a real-name verification screen whose body is chosen from IdentityState: an error with
 * retry, a loading block, a login prompt, a masked summary of a finished verification, or an entry
 * form. identityScreen binds a view model's state and method references into identityContent,
 * which keeps no state of its own. Every edit to name, ID number or consent leaves through a
 * callback and returns as a new state. Messages carried in the state are posted through
 * LocalAppMessage and then consumed.
 */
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
import app.ui.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.IconListItem
import app.ui.components.IconTile
import app.ui.components.LocalAppMessage
import app.ui.components.ScrollColumn
import app.ui.components.TextInputField
import app.ui.components.NoticeBar
import app.ui.components.CheckboxRow
import app.identity.IdentityState

import app.util.DateFormatter

@Composable
fun identityScreen(vm: IdentityViewModel, onBack: () -> Unit, onOpenWechatLogin: () -> Unit) {
    // The arguments are positional, so they must follow identityContent's parameter order exactly.
    // vm::load becomes onRetry, which is the handler the error view calls.
    identityContent(vm.state, onBack, onOpenWechatLogin, vm::name, vm::idCard, vm::consent, vm::submit, vm::load, vm::consumeMessage)
}

/**
 * Each shown value is read from state, so the text fields and checkbox reflect input only after
 * onName, onIdCard or onConsent have produced a new state.
 */
@Composable
internal fun identityContent(state: IdentityState, onBack: () -> Unit, onOpenWechatLogin: () -> Unit, onName: (String) -> Unit, onIdCard: (String) -> Unit, onConsent: (Boolean) -> Unit, onSubmit: () -> Unit, onRetry: () -> Unit, onConsumeMessage: () -> Unit) {
    val colors = AppTheme.colors
    // The effect below is keyed on message, so it runs again only when that value changes. Once
    // it is consumed back to null, a later identical value can post again.
    val messageState = LocalAppMessage.current
    // Posts a pending message once and then marks it as consumed.
    LaunchedEffect(state.message) { state.message?.let { messageState.show(it); onConsumeMessage() } }
    // The transparent background lets whatever sits behind this composable show through. The
    // column fills the whole screen and centres its children horizontally.
    Column(Modifier.fillMaxSize().background(Color.Transparent), Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar("实名认证", onBack = onBack)
        // Order matters. An error wins over loading, so an error with its retry (vm::load)
        // still shows while loading is set.
        when {
            state.error != null -> ErrorState(state.error, onRetry)
            // Only the top padding is added, so the loading block sits just under the nav bar.
            state.loading -> AppLoadingBlock(Modifier.padding(top = AppTheme.spacing.md))
            else -> ScrollColumn(Modifier.padding(start = AppTheme.spacing.lg, end = AppTheme.spacing.sm)) {
                // Login is checked before verification, so a user who is not logged in always sees
                // the login hint, whatever identity holds.
                if (!state.identified) {
                    // This branch ignores identity entirely and offers only the login action
                    // through onOpenWechatLogin.
                    EmptyState("请先微信登录", description = "微信登录后即可核验本人身份，当前账户与积累会保留。", actionLabel = "微信登录", onAction = onOpenWechatLogin)
                } else if (state.identity.verified) {
                    AppCard(testTag = "identity-screen.identity-screen.card") {
                        IconTile(AppIcons.verified)
                        Spacer(Modifier.height(AppDimens.gap))
                        AppText("实名认证已完成", color = colors.textPrimary, style = AppTheme.typography.title)
                        Spacer(Modifier.height(18.dp))
                        AppText("你的实名信息已核验，以下信息已脱敏。", color = colors.textSecondary, style = AppTheme.typography.body.copy(lineHeight = 20.4.sp))
                        Spacer(Modifier.height(AppDimens.gap))
                        // orEmpty turns a null masked value into an empty value instead of the
                        // text null. The same applies to the ID number row below.
                        IconListItem("姓名", value = state.identity.nameMasked.orEmpty())
                        IconListItem("身份证号码", value = state.identity.idCardMasked.orEmpty())
                        IconListItem("认证时间", value = DateFormatter.format(state.identity.verifiedAt))
                    }
                } else {
                    NoticeBar("请使用本人信息。认证结果以核验渠道返回为准。")
                    Spacer(Modifier.height(12.dp))
                    AppCard(testTag = "identity-screen.identity-screen.card-2") {
                        // The label is left blank, so the placeholder is the field's only caption.
                        // Each input is locked while submitting is true, so values cannot change
                        // while a check is pending.
                        TextInputField(state.name, onName, label = "", placeholder = "真实姓名", enabled = !state.submitting, testTag = "identity-screen.identity-screen.input")
                        // The document type is a fixed display row, not an input. The only type
                        // shown is the resident ID card.
                        Spacer(Modifier.height(AppDimens.gap)); IconListItem("证件类型", value = "居民身份证"); Spacer(Modifier.height(AppDimens.gap))
                        TextInputField(state.idCard, onIdCard, label = "", placeholder = "证件号码", enabled = !state.submitting, testTag = "identity-screen.identity-screen.input-2")
                        Spacer(Modifier.height(AppDimens.gap))
                        // Consent is held in state.consent and changed only through onConsent,
                        // like the text fields.
                        CheckboxRow(state.consent, onConsent, "我确认使用本人信息，并同意将姓名和身份证号码提交至阿里云进行身份核验。", enabled = !state.submitting)
                        Spacer(Modifier.height(AppDimens.gap)); AppText("核验成功后加密保存，页面仅展示脱敏信息。", color = colors.textSecondary, style = AppTheme.typography.body.copy(lineHeight = 20.4.sp))
                        Spacer(Modifier.height(12.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Disabled while submitting, so onSubmit cannot fire again until the state
                    // clears that flag.
                    ActionButton(if (state.submitting) "正在核验…" else "提交核验", onSubmit, enabled = !state.submitting, loading = state.submitting)
                }
            }
        }
    }
}
