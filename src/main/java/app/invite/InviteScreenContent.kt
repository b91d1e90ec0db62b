/*
 * The invite page the adapter AccountNavScreen calls, put together from its parts: the header item
 * (InviteContent: the code card, summary, guide and records header), the invite link's QR code,
 * the records notice, the login prompt or the records with their paging footer, the share sheet
 * with the poster, and the login dialog. Beside it, the small pieces those parts call under names
 * the app has nowhere else.
 */
package app.invite

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.BrandStyle
import app.model.InviteMe
import app.model.InviteMilestone
import app.model.InviteStage
import app.model.InviteeDetail
import app.model.JsonReader
import app.ui.LocalBrandStyle
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppColorRole
import app.ui.components.AppText
import app.ui.components.AppTopBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfirmDialog
import app.ui.components.ContentShareSheet
import app.ui.components.LocalAppMessage
import app.ui.components.StateChip
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import kotlinx.coroutines.launch

@Composable
fun InviteScreenContent(
    state: InviteState,
    onTapDetail: () -> Unit,
    onTapLogin: () -> Unit,
    onTapUser: () -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
) {
    val colors = AppTheme.colors
    val clipboard = LocalClipboardManager.current
    val notify = LocalAppMessage.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reads the "invite" section of the current brand style, falling back to BrandStyle.DEFAULT
    // when no style is provided; section prefers the page's "content" node over the whole page.
    val page = (LocalBrandStyle.current ?: BrandStyle.DEFAULT).section("invite")
    // The records flag opens the invite progress; the QR flag opens the share sheet.
    val friendsExpanded = remember { mutableStateOf(false) }
    val qrShown = remember { mutableStateOf(false) }
    // loginPromptShown opens the ConfirmDialog at the end, and generating is set true when a
    // poster is requested and is handed to shareInviteCoroutine along with the state.
    val loginPromptShown = remember { mutableStateOf(false) }
    val generating = remember { mutableStateOf(false) }
    // The code is kept only for an identified user and only when it is eight digits with a
    // non-zero first digit; otherwise it is null. For example "12345678" passes, while "01234567"
    // or "1234567" gives null. A null code hides the QR item and keeps the share sheet closed even
    // if qrShown is true.
    val code = state.invite?.code?.takeIf { state.isIdentified && isValidInviteCode(it) }
    // When the records flag is raised, the effect clears it and then calls onTapDetail. Clearing
    // it first means the next composition drops this block, so a later tap can raise the flag
    // again and start a fresh effect.
    if (friendsExpanded.value) {
        LaunchedEffect(Unit) {
            friendsExpanded.setRecordsFlag(false)
            onTapDetail()
        }
    }
    Column(Modifier.fillMaxSize()) {
        AppTopBar("邀请好友", null)
        // weight(1f) gives the list the height left under the top bar, so the list scrolls and the
        // bar stays fixed.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("invite-screen.list"),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(SizeTokens.spaceM),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
        ) {
            item {
                // The header item gets the remembered flags, so its actions can open the records,
                // the share sheet or the login dialog that this screen renders.
                InviteContent(state, code, onRefresh, friendsExpanded, clipboard, notify, onTapDetail, page, qrShown, loginPromptShown, colors)(this)
            }
            val url = state.invite?.shareUrl
            // The QR item appears only when there is both a valid code and a share URL.
            if (code != null && url != null) {
                item {
                    // The bitmap is built once per URL. runCatching turns a failure in
                    // createInviteQrCode or asImageBitmap into null, and a null QR skips the
                    // image.
                    val qr = remember(url) { runCatching { createInviteQrCode(url).asImageBitmap() }.getOrNull() }
                    if (qr != null) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // FilterQuality.None scales the bitmap without smoothing, so its
                            // square modules stay sharp at 160dp.
                            Image(qr, "完整邀请地址二维码", Modifier.size(160.dp), filterQuality = FilterQuality.None)
                        }
                    }
                }
            }
            item { ComposableSingletons.itemLambda(this) }
            val recordsError = state.recordsError
            when {
                // The login prompt shows for a user who is not identified. It also shows for an
                // identified user whose invitee list is empty once loading has ended without an
                // error.
                !state.isIdentified || (state.invitees.isEmpty() && !state.isLoading && recordsError == null) ->
                    item { LoginPromptContent(state, colors, onTapUser)(this) }
                // A records error gives a retry button that calls onRefresh. It applies only to an
                // identified user whose list is loading or non-empty.
                recordsError != null -> item { RetryButtonContent(onRefresh, recordsError)(this) }
                else -> {
                    // Otherwise each invitee gets its own item by index, followed by one footer
                    // item that receives onLoadMore.
                    items(state.invitees.size) { index -> with(LazyInviteItems(state.invitees, colors, onTapDetail)) { invoke(index) } }
                    item { with(InviteListItem(state, onLoadMore)) { render() } }
                }
            }
        }
    }
    // The sheet needs both the flag and a valid code. Its poster action sets generating before it
    // launches shareInviteCoroutine in this screen's scope, and dismissing the sheet only clears
    // qrShown.
    if (qrShown.value && code != null) {
        ContentShareSheet(
            kind = "invite",
            id = "",
            onPoster = {
                setPanelFlag(generating, true)
                scope.launch { shareInviteCoroutine(context, code, "邀请好友", state, notify, generating) }
            },
            onDismiss = { qrShown.setQrFlag(false) },
        )
    }
    // Both dialog buttons clear the flag. Confirming also calls onTapLogin after the flag is
    // cleared.
    if (loginPromptShown.value) {
        ConfirmDialog(
            title = "登录后邀请好友",
            message = "登录后生成专属邀请码，并查看邀请记录与奖励进度。",
            onConfirm = {
                loginPromptShown.setLoginPromptShown(false)
                onTapLogin()
            },
            onDismiss = { loginPromptShown.setLoginPromptShown(false) },
            confirmText = "去登录",
        )
    }
}

/** The code card: the code with copy, the invite (share) action and the records. */
@Composable
fun InviteCodeCard(
    code: String,
    bound: Boolean,
    onInvite: () -> Unit,
    onRetry: () -> Unit,
    onRecords: () -> Unit,
    onCopy: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // The card holds no state. onCopy receives the displayed code itself, and sharing, records and
    // refresh are left to the callbacks.
    AppCard(testTag = "invite-screen.code-card", verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        AppText("我的邀请码", color = colors.textSecondary, style = AppTheme.type.bodyS)
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(code, color = colors.brandDeep, style = AppTheme.type.h2, modifier = Modifier.weight(1f).testTag("invite-screen.code"))
            AppButton("复制", { onCopy(code) }, style = ButtonStyle.Text, size = ButtonSize.Sm)
        }
        // The note line is added only when bound is true, so an unbound card is one line shorter.
        if (bound) AppText("已关联邀请人", color = colors.textTertiary, style = AppTheme.type.bodyS)
        AppButton("邀请好友", onInvite, modifier = Modifier.fillMaxWidth(), testTag = "invite-screen.share")
        Row(horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
            AppButton("邀请记录", onRecords, style = ButtonStyle.Outline, size = ButtonSize.Sm)
            AppButton("刷新", onRetry, style = ButtonStyle.Text, size = ButtonSize.Sm)
        }
    }
}

/** The invitee's reward state: unlocked, waiting to unlock, or only joined. */
@Composable
fun InviteStatus(item: InviteeDetail) {
    Row(horizontalArrangement = Arrangement.spacedBy(SizeTokens.xxs), modifier = Modifier.padding(top = SizeTokens.xxs)) {
        // Both chips can show together when an invitee has positive unlocked and locked amounts.
        if (item.unlockedAmount > 0) StateChip("已解锁 ${formatWan(item.unlockedAmount)}", AppColorRole.Success)
        if (item.lockedAmount > 0) StateChip("待解锁 ${formatWan(item.lockedAmount)}", AppColorRole.Warn)
        // "已加入" shows only when neither amount is positive, for example when unlocked is 0 and
        // locked is 0. Negative amounts count as none.
        if (item.unlockedAmount <= 0 && item.lockedAmount <= 0) StateChip("已加入")
    }
}

typealias InviteURecord = InviteeDetail

/**
 * These read-only aliases expose InviteState's fields under the names the page uses; they add no
 * logic.
 */
val InviteState.isIdentified: Boolean get() = identified
val InviteState.errorMessage: String? get() = error
val InviteState.isLoading: Boolean get() = loading
val InviteState.isLoadingMore: Boolean get() = loadingMore

/** The inviter the user is bound to; non-null exactly when the user bound one. */
val InviteMe.boundInviter: String? get() = if (bound) appliedAt.orEmpty() else null

val InviteStage.unlocked: Boolean get() = isUnlocked

val InviteMilestone.isReached: Boolean get() = reached

/**
 * Joins the stage's condition text and its threshold with a space. The threshold is formatted by
 * formatRecordAmount, so amount conditions read as coins and other conditions as plain numbers.
 */
fun describeRecord(stage: InviteStage): String = "${stage.describeCondition()} ${formatRecordAmount(stage, stage.threshold)}"

/** Amount conditions read as coins, the others as counts. */
fun formatRecordAmount(stage: InviteStage, value: Int): String =
    if (stage.conditionType == "EARNING_TOTAL" || stage.conditionType == "AD_REVENUE") formatWan(value) else value.toString()

/**
 * These setters only assign the value. setPanelFlag takes the state as an argument, while the
 * other three take it as a receiver.
 */
fun MutableState<Boolean>.setQrFlag(value: Boolean) { this.value = value }
fun MutableState<Boolean>.setRecordsFlag(value: Boolean) { this.value = value }
fun MutableState<Boolean>.setLoginPromptShown(value: Boolean) { this.value = value }
fun setPanelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The settings of a page's content section in the brand style. */
fun BrandStyle.section(page: String): JsonReader = findNode(page, "content") ?: getPage(page)
/**
 * A null style falls back to BrandStyle.DEFAULT before its section is read, which is the same
 * fallback InviteScreenContent writes inline.
 */
fun BrandStyle?.screen(page: String): JsonReader = (this ?: BrandStyle.DEFAULT).section(page)
/**
 * Reads the "_base" page of the given style, or of the default style when none is given.
 */
val BrandStyle?.defaults: JsonReader get() = (this ?: BrandStyle.DEFAULT).getPage("_base")
fun JsonReader.intValue(key: String): Int = readInt(key)
/**
 * dimenOr passes the fallback straight to dimension, and intValue only wraps readInt.
 */
fun JsonReader.dimenOr(key: String, fallback: Float): Float = dimension(key, fallback)
