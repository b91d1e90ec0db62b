/*
 * Renders a phone-binding screen whose content comes entirely from WechatAccountUiState; every
 * edit and button press goes out through caller-supplied callbacks, so the screen never changes
 * state itself. The scrolling body picks one of four views: a loading block, a prompt to log in
 * through WeChat first, a read-only card for a phone that is already bound, or the editable phone
 * and SMS-code form. Two LaunchedEffects react to state changes. One shows a notice and navigates
 * back once isPhoneLinked becomes true. The other shows any pending message and then asks the
 * caller to clear it. When phoneBindingSuccessMessage is non-null, a bottom sheet is drawn on top
 * of the column.
 */
package wechatlogin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppBottomSheet
import app.ui.components.AppIcons
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppSheetActions
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ConfiguredIcon
import app.ui.components.IconTile
import app.ui.components.InfoRow
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.ScrollColumn
import app.ui.components.TextInputField

import app.theme.AppDimens
import app.ui.theme.AppTheme

import com.ad.app.R

/**
 * Stateless screen: the caller owns WechatAccountUiState and must feed each callback's effect back
 * into a new state for the UI to change.
 */
@Composable
fun BindPhoneScreen(
    state: WechatAccountUiState,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onSendSms: () -> Unit,
    onBindPhone: () -> Unit,
    onDismissSuccess: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    // Falls back to onBack when no login action is given.
    onLogin: () -> Unit = onBack,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val navigationStatus = LocalAppMessage.current

    // Keyed on isPhoneLinked, so it runs on first composition and again each time the flag
    // changes. Only the true case acts: it shows a notice and leaves through onBack.
    LaunchedEffect(state.isPhoneLinked) {
        if (state.isPhoneLinked) {
            navigationStatus.show("当前账号已绑定手机号，无需重复绑定")
            onBack()
        }
    }

    // Keyed on state.message, so a given text is shown once per change. If the caller resets
    // message to null through onConsumeMessage, a later identical text changes the key again and
    // is shown again.
    LaunchedEffect(state.message) {
        // A null message ends the effect early, so nothing is shown and onConsumeMessage is not
        // called.
        val text = state.message ?: return@LaunchedEffect
        navigationStatus.show(text)
        onConsumeMessage()
    }

    // Checks only length and first character. For example, "13800000000" has 11 characters and
    // starts with 1, so it passes; "23800000000" and a 10-character number both fail.
    val phoneValid = state.phone.length == 11 && state.phone.startsWith("1")
    val codeValid = state.code.length == 6
    // Submission needs both fields valid and is blocked while a send is in flight or the profile
    // is still loading, even if both inputs are correct.
    val canSubmit = phoneValid && codeValid && !state.isSending && !state.isProfileLoading

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = "绑定手机号",
            onBack = onBack,
            modifier = Modifier.testTag("bind-phone-screen.bind-phone-screen.header"),
        )
        ScrollColumn(
            modifier = Modifier.padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd),
        ) {
            // Branch order decides what shows. Loading wins over everything, then needsLogin, then
            // a known currentPhone. The editable form appears only when all three are false.
            if (state.isProfileLoading) {
                AppLoadingBlock()
            } else if (state.needsLogin) {
                AppCard(testTag = "bind-phone-screen.bind-phone-screen.card") {
                    IconTile(icon = AppIcons.wechat, size = 48.dp)
                    Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                    AppText(text = "请先微信登录", style = AppTheme.typography.title, color = colors.textPrimary)
                    Spacer(modifier = Modifier.height(6.dp))
                    AppText(
                        text = "手机号不是登录方式。微信登录后，可以把手机号作为可选联系方式绑定。",
                        color = colors.textSecondary,
                        style = AppTheme.typography.body,
                    )
                    Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                    // onLogin defaults to onBack, so without an explicit login action this button
                    // just leaves the screen.
                    ActionButton(text = "微信登录", onClick = onLogin)
                }
            } else if (state.currentPhone != null) {
                AppCard(testTag = "bind-phone-screen.bind-phone-screen.card-2") {
                    // state.currentPhone is already proven non-null by the branch condition, so it
                    // can be passed straight to InfoRow.
                    InfoRow(label = "手机号", value = state.currentPhone)
                    InfoRow(label = "绑定状态", value = "已绑定")
                }
                Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                NoticeBar(
                    text = "当前账户已绑定手机号，无需重复绑定。",
                )
                Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                ActionButton(text = "返回上一页", onClick = onBack)
            } else {
                AppCard(
                    contentPadding = PaddingValues(AppTheme.spacing.paddingAll),
                    testTag = "bind-phone-screen.bind-phone-screen.card-3",
                ) {
                // Both inputs are disabled while isSending is true, so neither value can be edited
                // during a request.
                TextInputField(
                    label = "手机号",
                    value = state.phone,
                    onValueChange = onPhoneChange,
                    placeholder = "请输入手机号",
                    keyboardType = KeyboardType.Phone,
                    enabled = !state.isSending,
                    testTag = "bind-phone-screen.bind-phone-screen.input",
                )
                Spacer(modifier = Modifier.height(18.dp))
                AppText(text = "短信验证码", style = AppTheme.typography.label, color = colors.textPrimary)
                Spacer(modifier = Modifier.height(AppDimens.spacingLarge))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TextInputField(
                        value = state.code,
                        onValueChange = onSmsCodeChange,
                        placeholder = "6 位验证码",
                        keyboardType = KeyboardType.Number,
                        enabled = !state.isSending,
                        modifier = Modifier.weight(1f),
                        testTag = "bind-phone-screen.bind-phone-screen.input-2",
                    )
                    // The label shows the remaining seconds while codeCountdown is positive; for
                    // example, 42 shows as "42s", and 0 falls back to the request label. The
                    // button is enabled only when the phone is valid, the countdown is 0, no code
                    // has been sent and nothing is sending. Once isCodeSent is true, it stays
                    // disabled until the caller clears that flag, even after the countdown ends.
                    ActionButton(
                        text = if (state.codeCountdown > 0) "${state.codeCountdown}s" else "获取验证码",
                        onClick = onSendSms,
                        variant = ButtonVariant.Ghost,
                        size = ButtonSize.Md,
                        enabled = phoneValid && state.codeCountdown == 0 && !state.isCodeSent && !state.isSending,
                        modifier = Modifier
                            .width(112.dp)
                            .heightIn(min = AppDimens.buttonHeight)
                            .testTag("bind-phone-screen.bind-phone-screen.button"),
                    )
                }
                Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                // Tapping calls onBindPhone only when canSubmit holds; the phone and code values
                // themselves stay in the caller's state.
                ActionButton(
                    text = "绑定并继续",
                    onClick = onBindPhone,
                    enabled = canSubmit,
                )
                }
            }
        }
    }

    // The sheet is emitted after the Column, outside it, so it is drawn over the whole screen.
    // Swiping or dismissing calls onDismissSuccess, while the button inside calls onBack.
    state.phoneBindingSuccessMessage?.let { successMessage ->
        AppBottomSheet(
            onDismiss = onDismissSuccess,
            testTag = "bind-phone-screen.bind-phone-screen.sheet",
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(colors.accentSoft, RoundedCornerShape(AppDimens.cornerRadius)),
                    contentAlignment = Alignment.Center,
                ) {
                    ConfiguredIcon(
                        imageVector = AppIcons.success,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.accent,
                    )
                }
                Spacer(modifier = Modifier.height(AppDimens.spacingMedium))
                AppText(
                    text = successMessage,
                    style = AppTheme.typography.title,
                    color = colors.textPrimary,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The app name is resolved from resources at composition time and inserted into
                // the template, so it follows the current locale's R.string.app_name.
                AppText(
                    text = "返回后即可继续刚才的操作；绑定不影响已有的${stringResource(R.string.app_name)}与记录。",
                    color = colors.textSecondary,
                    style = AppTheme.typography.body,
                    textAlign = TextAlign.Center,
                )
            }
            AppSheetActions {
                // Returning leaves the screen through onBack directly; it does not call
                // onDismissSuccess first.
                ActionButton(text = "返回", onClick = onBack)
            }
        }
    }
}
