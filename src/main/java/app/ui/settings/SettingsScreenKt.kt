/*
 * Renders the settings page and the account deletion page as stateless Compose screens: every
 * preference value comes in through `SettingsState`, and every change goes out through callbacks,
 * so the caller must update state before a switch or selector visibly changes. `SettingsScreen`
 * owns only UI-local state: whether the logout confirmation is open, and which legal document is
 * being viewed. It passes that state to the section composables. While a document is pending, the
 * whole page is swapped for `LegalDocumentScreen`. `AccountDeletionScreen` is separate and gates
 * `onConfirm` behind typed text, a checkbox and a second dialog.
 */
package app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.CurrencyUnit
import app.model.LegalDocument
import app.ui.components.AppButton
import app.ui.components.AppButtonRow
import app.ui.components.AppColorRole
import app.ui.components.AppDialog
import app.ui.components.AppIcons
import app.ui.components.AppCard
import app.ui.components.SectionHeader
import app.ui.components.AppSwitch
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.AppViewHeader
import app.ui.components.IconListItem
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.PageNativeAd
import app.ui.components.ScrollColumn
import app.ui.components.SegmentedControl
import app.ui.components.contentWidth
import app.ui.legal.LegalDocumentScreen
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Each pair is a reading-scale multiplier and its label. The segmented control shows only the
 * labels and maps the chosen index back to the multiplier, so choosing index 2 calls
 * `onSetReaderScale(1.15f)`.
 */
private val readerScaleOptions = listOf(
    0.90f to "小",
    1.00f to "标准",
    1.15f to "大",
)

/** 设置页使用偏好与应用隐私分组。 */
@Composable
private fun SettingsAppSection(
    state: SettingsState,
    onSetReaderScale: (Float) -> Unit,
    onSetDark: (Boolean) -> Unit,
    onSetClickSound: (Boolean) -> Unit,
    onSetRewardSound: (Boolean) -> Unit,
    onSetVoice: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenDocument: (LegalDocument) -> Unit,
    onRetry: () -> Unit,
) {
    // 找不到当前字号时回退到第一项
    val selectedReaderScaleIndex = remember(state.readerScale) {
        // The match is an exact `Float` equality, and the value is recomputed only when
        // `state.readerScale` changes. A stored scale outside the three entries makes
        // `indexOfFirst` return -1.
        readerScaleOptions.indexOfFirst { it.first == state.readerScale }.coerceAtLeast(0)
    }

    SectionHeader("使用偏好")
    Spacer(modifier = Modifier.height(SizeTokens.spaceXs))
    AppCard(
        testTag = "settings-screen.settings-screen.list",
    ) {
        // The whole row is made `toggleable` with the same callback as the switch, so tapping the
        // row or the switch flips the setting. `indication = null` suppresses the row ripple, and
        // `Role.Switch` exposes the row to accessibility as a switch.
        IconListItem(
            title = "显示模式",
            modifier = Modifier.toggleable(
                value = state.themeDark,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onSetDark,
            ),
            leadingIcon = AppIcons.Theme,
            isFirst = true,
            showChevron = false,
            testTag = "settings-screen.settings-screen.item",
        ) {
            // A controlled switch: `checked` always reads from state, so nothing moves until the
            // caller writes the new value back into `SettingsState`.
            AppSwitch(
                checked = state.themeDark,
                onCheckedChange = onSetDark,
            )
        }
        IconListItem(
            title = "点击音效",
            modifier = Modifier.toggleable(
                value = state.clickSound,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onSetClickSound,
            ),
            leadingIcon = AppIcons.Sound,
            showChevron = false,
            testTag = "settings-screen.settings-screen.item-2",
        ) {
            AppSwitch(
                checked = state.clickSound,
                onCheckedChange = onSetClickSound,
            )
        }
        IconListItem(
            title = "奖励音效",
            modifier = Modifier.toggleable(
                value = state.rewardSound,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onSetRewardSound,
            ),
            leadingIcon = AppIcons.Reward,
            showChevron = false,
            testTag = "settings-screen.settings-screen.item-3",
        ) {
            AppSwitch(
                checked = state.rewardSound,
                onCheckedChange = onSetRewardSound,
            )
        }
        IconListItem(
            title = "语音播报",
            modifier = Modifier.toggleable(
                value = state.voiceAnnouncement,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Switch,
                onValueChange = onSetVoice,
            ),
            leadingIcon = AppIcons.Sound,
            showChevron = false,
            testTag = "settings-screen.settings-screen.item",
        ) {
            AppSwitch(
                checked = state.voiceAnnouncement,
                onCheckedChange = onSetVoice,
            )
        }
        // A label-only row with no click handler. The segmented control and the preview below it
        // sit in the same container after this row.
        IconListItem(
            title = "阅读字号",
            leadingIcon = AppIcons.FontSize,
            isLast = true,
            showChevron = false,
            testTag = "settings-screen.settings-screen.item-4",
        )
        // Selection sends the multiplier, not the index. The preview below scales a 16sp/24sp
        // base, so 1.15 gives 18.4sp text with a 27.6sp line height.
        SegmentedControl(
            options = readerScaleOptions.map { it.second },
            selectedIndex = selectedReaderScaleIndex,
            onSelect = { onSetReaderScale(readerScaleOptions[it].first) },
            modifier = Modifier.fillMaxWidth().padding(top = SizeTokens.spaceXs),
        )
        // 按当前字号比例预览正文
        AppText(
            text = "读一点新知，发现日常。",
            modifier = Modifier.padding(top = SizeTokens.spaceXs),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.type.bodyLarge.copy(
                fontSize = (16 * state.readerScale).sp,
                lineHeight = (24 * state.readerScale).sp,
            ),
        )
    }
    Spacer(modifier = Modifier.height(AppTheme.spacing.sectionGap))
    SectionHeader("应用与隐私")
    Spacer(modifier = Modifier.height(SizeTokens.spaceXs))
    AppCard(
        testTag = "settings-screen.settings-screen.list-2",
    ) {
        IconListItem(
            title = "清除缓存",
            leadingIcon = AppIcons.Delete,
            isFirst = true,
            onClick = onClearCache,
            testTag = "settings-screen.settings-screen.item-5",
        )
        // Shows the installed version name as the row value. This row is never last, because
        // either the retry row or the document rows always follow it.
        IconListItem(
            title = "检查更新",
            leadingIcon = AppIcons.Update,
            value = CurrencyUnit.versionName,
            isLast = false,
            onClick = onCheckUpdate,
            testTag = "settings-screen.settings-screen.item-6",
        )
        // With no documents loaded, a single row stands in, closes the group, and calls `onRetry`
        // so the caller can reload the list.
        if (state.documents.isEmpty()) {
            IconListItem(
                title = "协议暂不可用",
                leadingIcon = AppIcons.Document,
                isLast = true,
                onClick = onRetry,
                testTag = "settings-screen.settings-screen.item-7",
            )
        } else {
            // Only the final document gets `isLast`. A code containing the lowercase substring
            // "privacy" gets the privacy icon, and every other code gets the generic document
            // icon. Clicking hands the document up, and `SettingsScreen` stores it as the pending
            // document to display.
            state.documents.forEachIndexed { index, document ->
                IconListItem(
                    title = document.title,
                    leadingIcon = if (document.code.contains("privacy")) AppIcons.Privacy else AppIcons.Document,
                    isLast = index == state.documents.lastIndex,
                    onClick = { onOpenDocument(document) },
                    testTag = "settings-screen.settings-screen.item-8",
                )
            }
        }
    }
}

/** 设置页账号管理分组（游客不渲染）。 */
@Composable
private fun SettingsAccountSection(
    state: SettingsState,
    logoutConfirmOpen: MutableState<Boolean>,
    onDeleteAccount: (() -> Unit)?,
) {
    // Guests get nothing from this section, not even the leading spacer.
    if (state.isGuest) return
    Spacer(modifier = Modifier.height(AppTheme.spacing.sectionGap))
    SectionHeader("账号管理")
    Spacer(modifier = Modifier.height(SizeTokens.spaceXs))
    AppCard(
        testTag = "settings-screen.settings-screen.list-3",
    ) {
        // While logging out, the title changes and clicks are ignored, so the confirmation cannot
        // reopen mid-request. The row closes the group itself when there is no delete callback.
        IconListItem(
            title = if (state.loggingOut) "退出中…" else "退出登录",
            leadingIcon = AppIcons.Logout,
            isFirst = true,
            isLast = onDeleteAccount == null,
            onClick = {
                if (!state.loggingOut) logoutConfirmOpen.value = true
            },
            testTag = "settings-screen.settings-screen.item-9",
        )
        // The delete row exists only when the caller supplies a callback, and it is also inert
        // while a logout is in progress.
        if (onDeleteAccount != null) {
            IconListItem(
                title = "注销账号",
                leadingIcon = AppIcons.Delete,
                iconTint = AppTheme.colors.danger,
                titleColor = AppTheme.colors.dangerText,
                isLast = true,
                onClick = { if (!state.loggingOut) onDeleteAccount() },
                testTag = "settings-screen.settings-screen.item-10",
            )
        }
    }
}

/** 设置页退出登录确认弹窗。 */
@Composable
private fun SettingsDialogs(
    logoutConfirmOpen: MutableState<Boolean>,
    onLogoutConfirm: () -> Unit,
) {
    // The open flag is shared with `SettingsAccountSection`: that section only sets it to true,
    // while this dialog's buttons and dismiss only set it to false.
    if (logoutConfirmOpen.value) {
        AppDialog(
            title = "退出登录",
            content = {
                AppText(
                    text = "退出后以游客继续浏览，登录原账户可恢复账户资产与进度。",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodyMedium,
                )
            },
            actions = {
                AppButtonRow {
                    AppButton(
                        text = "取消",
                        onClick = { logoutConfirmOpen.value = false },
                    )
                    // The flag is cleared before the callback runs, so the dialog is gone on the
                    // next composition whatever `onLogoutConfirm` does.
                    AppButton(
                        text = "退出登录",
                        onClick = {
                            logoutConfirmOpen.value = false
                            onLogoutConfirm()
                        },
                    )
                }
            },
            onDismiss = { logoutConfirmOpen.value = false },
            tag = "settings-screen.settings-screen.dialog",
        )
    }
}

/**
 * Composes the page in a fixed order: the logout-completion effect first, then the
 * pending-document swap, then the message effect, then the scrolling content and dialogs. Because
 * of this order, a completed logout still triggers `onLoggedOut` while a document is open.
 * `onLoggedOut` falls back to `onBack` when not given.
 */
@Composable
internal fun SettingsScreen(
    state: SettingsState,
    onSetReaderScale: (Float) -> Unit,
    onSetDark: (Boolean) -> Unit,
    onSetClickSound: (Boolean) -> Unit,
    onSetRewardSound: (Boolean) -> Unit,
    onClearCache: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onCheckUpdate: () -> Unit = {},
    onLogoutConfirm: () -> Unit = {},
    onLoggedOut: () -> Unit = onBack,
    onDeleteAccount: (() -> Unit)? = null,
    onSetVoice: (Boolean) -> Unit = {},
) {
    // Saved with `rememberSaveable`, so an open confirmation survives recreation. The pending
    // document uses plain `remember` and is lost instead.
    val logoutConfirmOpen = rememberSaveable { mutableStateOf(false) }
    // Keyed on the flag, so this runs when it turns true, and also on first composition if it is
    // already true.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) onLoggedOut()
    }
    val pendingDocument = remember { mutableStateOf<LegalDocument?>(null) }
    // The early return skips everything below, including the message effect and dialogs. A message
    // that arrives while a document is open is shown only after its back action clears
    // `pendingDocument` and this branch stops returning.
    pendingDocument.value?.let {
        LegalDocumentScreen(document = it, onBack = { pendingDocument.value = null })
        return
    }
    val notify = LocalAppMessage.current
    // Each new non-null message is shown once, then `onConsumeMessage` asks the caller to clear
    // it. A later identical text fires again only if state went through null in between, since the
    // effect is keyed on the value.
    LaunchedEffect(state.message) {
        val text = state.message ?: return@LaunchedEffect
        notify.show(text)
        onConsumeMessage()
    }

    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppViewHeader(title = "设置", onBack = onBack, testTag = "settings-screen.settings-screen.header")
        // Only this inner column scrolls. The header above it stays fixed.
        Column(
            modifier = Modifier
                .contentWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = AppTheme.spacing.screenPaddingStart, end = AppTheme.spacing.screenPaddingEnd)
                .padding(top = AppTheme.spacing.screenPaddingTop, bottom = AppTheme.spacing.screenPaddingBottom),
        ) {
            SettingsAppSection(
                state = state,
                onSetReaderScale = onSetReaderScale,
                onSetDark = onSetDark,
                onSetClickSound = onSetClickSound,
                onSetRewardSound = onSetRewardSound,
                onSetVoice = onSetVoice,
                onClearCache = onClearCache,
                onCheckUpdate = onCheckUpdate,
                onOpenDocument = { pendingDocument.value = it },
                onRetry = onRetry,
            )

            SettingsAccountSection(
                state = state,
                logoutConfirmOpen = logoutConfirmOpen,
                onDeleteAccount = onDeleteAccount,
            )

            // Ads sit at the bottom of the scrolling content, after the account section or
            // directly after the app section for guests.
            PageNativeAd()
        }
    }

    // Placed outside the column so the dialog overlays the page. Like the rest of the page, it is
    // reached only when no document is pending.
    SettingsDialogs(
        logoutConfirmOpen = logoutConfirmOpen,
        onLogoutConfirm = onLogoutConfirm,
    )
}

/**
 * Deletion is a three-gate flow. The exact phrase must be typed and the agreement checked to
 * enable the button, and the button opens a second dialog. `onConfirm` is reached only from that
 * dialog. `deleting` comes from the caller and locks input, back navigation and the button for the
 * duration of the request.
 */
@Composable
fun AccountDeletionScreen(
    deleting: Boolean,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    errorMessage: String? = null,
) {
    // Plain `remember`, so the typed text, agreement and dialog flag reset if the composable
    // leaves composition or the activity is recreated.
    var confirmText by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var confirmDialogOpen by remember { mutableStateOf(false) }

    // 注销进行中时拦截返回
    BackHandler {
        // System back is swallowed while deleting. The header back button below applies the same
        // guard.
        if (!deleting) onBack()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
    ) {
        AppViewHeader(
            title = "注销账号",
            subtitle = "注销前，请再确认一次。",
            onBack = { if (!deleting) onBack() },
            testTag = "settings-screen.account-deletion-screen.header",
        )
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.spacing.screenPaddingStart,
                end = AppTheme.spacing.screenPaddingEnd,
            ),
        ) {
            AppText(
                text = "注销后个人资料与绑定信息将清除，账本和兑换订单按规则保留为历史记录。注销成功后以游客身份继续使用。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodyMedium,
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceMd))
            NoticeBar(text = "担任家主时需先处理家庭，其他注销条件以当前账号校验结果为准。")
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(AppTheme.spacing.itemGap))
                NoticeBar(text = errorMessage, tone = AppColorRole.Danger)
            }
            Spacer(modifier = Modifier.height(SizeTokens.spaceMd))
            Column {
                AppTextField(
                    value = confirmText,
                    onValueChange = { confirmText = it },
                    label = "",
                    placeholder = "请输入“确认注销”",
                    enabled = !deleting,
                    testTag = "settings-screen.account-deletion-screen.input",
                )
                Spacer(modifier = Modifier.height(SizeTokens.spaceMd))
                // The row, not the checkbox, handles toggling: `onCheckedChange = null` leaves the
                // checkbox display-only, and `Role.Checkbox` with a 48dp minimum height makes the
                // whole line one accessible target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = agreed,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = !deleting,
                            role = Role.Checkbox,
                            onValueChange = { agreed = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = null,
                        enabled = !deleting,
                    )
                    AppText(
                        text = "我已阅读注销说明，并确认申请注销此账号。",
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.type.labelMedium,
                    )
                }
                Spacer(modifier = Modifier.height(AppTheme.spacing.itemGap))
                // Enabled only when all three conditions hold. The text must equal the phrase
                // exactly, so a trailing space or any other difference keeps the button disabled.
                // While `deleting`, the button shows its loading state instead.
                AppButton(
                    text = if (deleting) "注销中…" else "确认注销账号",
                    onClick = { confirmDialogOpen = true },
                    enabled = !deleting && agreed && confirmText == "确认注销",
                    loading = deleting,
                )
            }
        }
    }

    // Rendered after the page column so it overlays it. The dialog itself does not check
    // `deleting`, but it can only be opened through the enabled button.
    if (confirmDialogOpen) {
        AppDialog(
            title = "确认永久注销",
            content = {
                AppText(
                    text = "注销后账号无法恢复，请谨慎操作。",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodyMedium,
                )
            },
            actions = {
                AppButtonRow {
                    AppButton(
                        text = "取消",
                        onClick = { confirmDialogOpen = false },
                    )
                    // The dialog closes before `onConfirm` runs, so it is not left open while the
                    // caller starts the deletion.
                    AppButton(
                        text = "确认注销",
                        onClick = {
                            confirmDialogOpen = false
                            onConfirm()
                        },
                    )
                }
            },
            onDismiss = { confirmDialogOpen = false },
            tag = "settings-screen.account-deletion-screen.dialog",
        )
    }
}
