/*
 * The family page around FamilyScreenContent: the top bar, the no-family section (create, join)
 * or the joined section (the family and its number, the balance card, members and funds, each
 * paged, leave or dissolve), and the flows' dialogs and sheets: create, join by number with its
 * preview, leave, dissolve, extract, and the invite sheet with the number's QR code.
 */
package app.ui.family

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import app.config.CurrencyUnit
import app.model.FamilyConfig
import app.model.FamilyFundRow
import app.model.FamilyMe
import app.model.FamilyMemberRow
import app.ui.components.ActionButton
import app.ui.components.AppBlockButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppDialog
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.ButtonStyle
import app.ui.components.ConfirmDialog
import app.ui.components.LocalAppMessage
import app.ui.components.PaginationFooter
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** What a row of the joined section opens or pages: a member's detail, more members, more funds. */
internal class FamilyListActions(
    val openMember: (FamilyMemberRow) -> Unit,
    val moreMembers: () -> Unit,
    val moreFunds: () -> Unit,
)

/**
 * The default does nothing for any action, so a JoinedSection drawn outside FamilyPage's provider
 * still draws its rows and footers, but taps and "more" requests have no effect.
 */
internal val LocalFamilyListActions = staticCompositionLocalOf { FamilyListActions({}, {}, {}) }

/** The /me of a user without a family (code 80000). */
private val NoFamily = FamilyMe(false, "none", FamilyConfig(0, 0, 0), null, null, null)

/**
 * Reads vm.uiState and shows the message effect, the page body, the dialogs, the invite sheet and
 * the share effect. The tab, the invite sheet's open flag and the share request are kept in
 * remembered local state rather than in FamilyState, so they return to their defaults whenever the
 * page leaves composition.
 */
@Composable
internal fun FamilyPage(vm: FamilyViewModel, onBack: () -> Unit, onMember: (FamilyMemberRow) -> Unit) {
    val state = vm.uiState
    val messages = LocalAppMessage.current
    // Clearing after showing sets the key back to null. A later message with the same text
    // therefore changes the key again and is shown too; without clearMessage, a repeat of the same
    // text would not relaunch the effect.
    LaunchedEffect(state.actionMessage) {
        state.actionMessage?.let { messages.show(it); vm.clearMessage() }
    }
    val selectedTab = remember { mutableStateOf("members") }
    val inviteOpen = remember { mutableStateOf(false) }
    // A one-shot request: the invite sheet's actions set it to true, and the effect below sets it
    // back to false as soon as it starts the share.
    val shareNow = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        AppNavBar("我的家庭", onBack = onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(SizeTokens.spaceM),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
        ) {
            // While loading, only this placeholder is drawn in the scroll area; the dialogs and
            // the invite sheet below are still composed.
            if (state.loading) {
                AppText("加载中…", color = AppTheme.colors.textSecondary)
            } else {
                // The funds footer's "more" goes to vm::loadNextPage and the members footer to
                // vm::loadMoreMembers; the holder is built anew on each composition.
                CompositionLocalProvider(LocalFamilyListActions provides FamilyListActions(onMember, vm::loadMoreMembers, vm::loadNextPage)) {
                    // A null me is replaced by NoFamily, so the content always gets a FamilyMe;
                    // both onMoreClick and onRefreshClick call retryLoad.
                    FamilyScreenContent(
                        state, state.me ?: NoFamily,
                        onCreateFamily = vm::showCreateDialog,
                        onJoinFamily = vm::showJoinDialog,
                        onMoreClick = vm::retryLoad,
                        onInviteClick = { inviteOpen.value = true },
                        onExtractClick = vm::showExtractDialog,
                        onDissolveClick = vm::showDissolveDialog,
                        onLeaveClick = vm::showLeaveDialog,
                        onRefreshClick = vm::retryLoad,
                        selectedTab = selectedTab,
                        onTabSelected = { selectedTab.value = it },
                    ).run { Content() }
                }
            }
        }
    }
    // Drawn after the column and outside the scroll, so the dialogs overlay the page whatever the
    // loading state.
    FamilyDialogs(vm, state)
    val family = state.me?.family
    // Needs both the open flag and a family; inviteOpen is not reset when the family becomes null,
    // so the sheet shows again if a family returns.
    if (inviteOpen.value && family != null) {
        AppBottomSheet(onDismiss = { inviteOpen.value = false }, title = "邀请家人加入") {
            FamilyCopyCardContent(family, AppTheme.colors, LocalClipboardManager.current, messages).run { Content() }
            // Receives the close callback and shareNow; setting shareNow to true is what starts
            // the share effect below.
            SheetActionsContent({ inviteOpen.value = false }, shareNow).run { Content() }
        }
    }
    val context = LocalContext.current
    // Keyed on the flag. Resetting it to false before sharing lets the next true relaunch the
    // effect; a false value or a missing family returns without sharing.
    LaunchedEffect(shareNow.value) {
        if (!shareNow.value || family == null) return@LaunchedEffect
        shareNow.value = false
        val text = "来加入我的家庭「${family.name}」，打开 App 扫码或输入家庭编号 ${family.familyNo}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's context is
        // not an Activity.
        context.startActivity(Intent.createChooser(send, "分享给家人").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Each flow's flag is checked on its own, so every dialog whose flag is set in the state is drawn.
 */
@Composable
private fun FamilyDialogs(vm: FamilyViewModel, state: FamilyState) {
    // Create is enabled only when no request is busy and the trimmed name has at least 2
    // characters; for example " 家 " trims to one character and leaves the button disabled.
    if (state.showCreateDialog) {
        AppDialog(
            title = "创建家庭",
            content = {
                AppTextField(state.createName, vm::onNameChanged, placeholder = "家庭名称，2–12 个字", testTag = "family-screen.create.input")
            },
            actions = {
                AppBlockButton("创建", vm::createFamily, enabled = !state.busy && state.createName.trim().length >= 2)
                AppBlockButton("取消", vm::dismissCreateDialog, style = ButtonStyle.Quiet)
            },
            onDismiss = vm::dismissCreateDialog,
        )
    }
    if (state.showJoinDialog) {
        AppBottomSheet(onDismiss = vm::dismissJoinDialog, title = "加入家庭") {
            AppTextField(
                state.joinCode, vm::onCodeChanged, placeholder = "输入 8 位家庭编号",
                keyboardType = KeyboardType.Number, testTag = "family-screen.join.input",
            )
            // Lookup needs exactly 8 characters in the raw joinCode; this line does not check for
            // digits, the keyboard type only suggests them.
            ActionButton("查看家庭", vm::lookupFamilyCode, enabled = state.joinCode.length == 8)
            state.joinPreviewError?.let { AppText(it, color = AppTheme.colors.danger) }
            // The preview's join button gets busy, so it reflects a join already in flight.
            state.joinPreview?.let { JoinFamilyDetailsContent(it, vm::joinFamily, state.busy).run { renderJoinFamilyDetails() } }
        }
    }
    if (state.showLeaveDialog) {
        ConfirmDialog(
            "退出家庭", "退出后你的收入不再计入这个家庭。", vm::leaveFamily, vm::dismissLeaveDialog,
            confirmText = "确认退出", danger = true, loading = state.busy,
        )
    }
    if (state.showDissolveDialog) {
        // When pendingDissolve is set, the confirm text says the earlier request is resubmitted
        // instead of warning about the loss.
        val message = if (state.pendingDissolve) "上次解散的结果还未确认，将重新提交同一请求。" else "解散后全部成员退出，家庭不能恢复。"
        ConfirmDialog("解散家庭", message, vm::dissolveFamily, vm::dismissDissolveDialog, confirmText = "确认解散", danger = true, loading = state.busy)
    }
    if (state.showExtractDialog) {
        // The sheet cannot be dismissed while a request is busy.
        AppBottomSheet(onDismiss = vm::dismissExtractDialog, title = "提取家庭${CurrencyUnit.symbol()}", dismissEnabled = !state.busy) {
            // isLeader is false and the balance is 0 when me is null; both the input error and the
            // computed amountError are passed for the content to choose from.
            ExtractAmountContent(
                isLeader = state.me?.isLeader == true,
                inputError = state.extractError,
                fallbackError = state.amountError,
                amount = state.extractAmount,
                onAmountChange = vm::onAmountChanged,
                balance = state.me?.balance ?: 0,
                onConfirm = vm::extractFunds,
            ).run { Content() }
        }
    }
}

/** No family yet: what a family is, then create or join. */
@Composable
internal fun ColumnScope.showNoFamilySection(onCreateFamily: () -> Unit, onJoinFamily: () -> Unit, config: FamilyConfig) {
    AppCard {
        AppText("你还没有家庭", style = AppTheme.type.titleStyle)
        // The size rule is shown only when maxSize is positive; for example formSize 3 and maxSize
        // 8 put "满 3 人成团，最多 8 人；" before the income sentence, and NoFamily's zero config drops it.
        val rule = if (config.maxSize > 0) "满 ${config.formSize} 人成团，最多 ${config.maxSize} 人；" else ""
        AppText("${rule}成员的收入按比例计入家庭余额，由家主提取。", color = AppTheme.colors.textSecondary)
    }
    AppBlockButton("创建家庭", onCreateFamily)
    AppBlockButton("加入家庭", onJoinFamily, style = ButtonStyle.Outline)
}

/** In a family: the family card with its number and invite, the balance, members, funds, then leave or dissolve. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ColumnScope.JoinedSection(
    state: FamilyState,
    onMoreClick: () -> Unit,
    onInviteClick: () -> Unit,
    onExtractClick: () -> Unit,
    onDissolveClick: () -> Unit,
    onLeaveClick: () -> Unit,
    onRefreshClick: () -> Unit,
    filterFundsClick: () -> Unit,
    onTabSelect: (String) -> Unit,
) {
    // Without me or without a family, the section returns before drawing anything.
    val me = state.me ?: return
    val family = me.family ?: return
    val actions = LocalFamilyListActions.current
    val colors = AppTheme.colors
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(family.name, Modifier.weight(1f), style = AppTheme.type.titleStyle)
            AppText(family.statusLabel, color = colors.textSecondary)
        }
        AppText("家庭编号 ${family.familyNo}", color = colors.textSecondary)
        // A missing role label leaves "我是" followed by nothing.
        AppText("成员 ${family.memberCount}/${family.maxSize} · 我是${me.my?.roleLabel.orEmpty()}", color = colors.textSecondary)
        ActionButton("邀请家人", onInviteClick)
    }
    // The card content is invoked as a function on the card's scope; non-leaders get it
    // restricted, and a null balance shows 0.
    AppCard { FamilyFundsCardContent(onExtractClick, restricted = !me.isLeader, amount = me.balance ?: 0)(this) }
    AppText("家庭成员（${state.membersTotal}）", style = AppTheme.type.titleStyle)
    state.members.forEach { member ->
        AppCard(onClick = { actions.openMember(member) }) { MemberCardColumn(member, colors).run { renderMemberCard() } }
    }
    // Each footer receives its list's page, hasMore, loading and error values, and calls the
    // matching action from the provider.
    PaginationFooter(state.membersHasMore, state.membersLoadingMore, state.membersError, state.membersPage, actions.moreMembers)
    AppText("资金明细", style = AppTheme.type.titleStyle)
    // The empty note appears only for an empty fund list, and the forEach below then draws
    // nothing.
    if (state.funds.isEmpty()) AppText("暂无资金记录", color = colors.textSecondary)
    state.funds.forEach { FundRow(it) }
    PaginationFooter(state.fundsHasMore, state.fundsLoadingMore, state.fundsError, state.fundsPage, actions.moreFunds)
    // Exactly one of the two buttons shows: leaders can dissolve, everyone else can leave.
    if (me.isLeader) {
        AppBlockButton("解散家庭", onDissolveClick, style = ButtonStyle.Danger)
    } else {
        AppBlockButton("退出家庭", onLeaveClick, style = ButtonStyle.Quiet)
    }
}

@Composable
private fun FundRow(fund: FamilyFundRow) {
    AppCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The nickname is added after " · " only when it is not null.
                AppText(fund.kindLabel + (fund.nickname?.let { " · $it" } ?: ""))
                AppText(fund.createdAt.orEmpty(), color = AppTheme.colors.textSecondary)
            }
            // Only positive amounts get a "+" prefix; zero and negative amounts are shown as
            // formatWan returns them.
            val sign = if (fund.amount > 0) "+" else ""
            AppText("$sign${formatWan(fund.amount)} ${CurrencyUnit.symbol()}")
        }
    }
}

/** The family number in groups of four, e.g. "1234 5678". */
internal fun formatFamilyNumber(number: String): String = number.chunked(4).joinToString(" ")

/** [content] as a QR code [size] wide, encoded by zxing and drawn module by module. */
@Composable
internal fun QrCode(content: String, size: Dp) {
    // Encoded once per content. Width and height 0 let zxing use the smallest matrix for the data,
    // and MARGIN 1 adds a one-module quiet zone around it.
    val matrix = remember(content) {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    // The white background forms the light modules and the quiet zone; the semantics put the
    // number itself into the description.
    Canvas(Modifier.size(size).background(Color.White).semantics { contentDescription = "家庭编号二维码 $content" }) {
        // The cell size comes from the width alone, which holds because the canvas is square; for
        // example 210 px over 21 modules gives 10 px per module.
        val cell = this.size.width / matrix.width
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
