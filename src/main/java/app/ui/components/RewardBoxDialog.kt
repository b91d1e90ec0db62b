package app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ads.WatchRecord
import app.config.CurrencyUnit
import app.reward.RewardBoxController
import app.ui.theme.AppTheme
import app.util.DateFormatter
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun RewardBoxDialog(controller: RewardBoxController, onLedger: (String) -> Unit) {
    // Returning before any remember or LaunchedEffect means the ticker below exists only while the
    // prompt is visible. Hiding the prompt drops it from composition and stops the loop.
    if (!controller.isPromptVisible()) return
    // tick holds wall-clock milliseconds. Writing it triggers recomposition, so statusText(tick)
    // is read again with a fresh time every second.
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, this loop starts once each time the dialog appears,
        // survives recompositions, and is cancelled only when the effect leaves composition.
        while(true) { delay(1000); tick = System.currentTimeMillis() }
    }
    val ledger = controller.result()
    // Loading wins first. After that come the result's message, then the box state's message, and
    // finally a fixed fetching text when both are null.
    val stateMessage = when {
        controller.uiState().loading -> "正在打开解锁视频…"
        else -> controller.result()?.message ?: controller.boxState()?.message ?: "正在获取盲盒状态…"
    }
    // The ledger action dismisses the dialog before handing the transaction id on. The secondary
    // action (clearResultAnimation) runs after the reveal, and the close action reloads today's
    // records.
    RewardBoxDialogContent(RewardBoxDialogState(result = ledger, message = stateMessage, next = controller.statusText(tick), playable = controller.uiState().playable, opening = controller.uiState().loading || controller.isRefreshing(), dailyDone = controller.uiState().dailyDone, error = controller.loadErrorMessage(), watchRecords = controller.history(), recordsError = controller.historyErrorMessage(), todayTotal = controller.boxState()?.todayIncome, busy = controller.isRefreshing()), onDefaultAction = { controller.unlock() }, onRefreshAction = { controller.refresh() }, onLedgerAction = { controller.dismissPrompt(); onLedger(it) }, onPrimaryAction = controller::dismissPrompt, onSecondaryAction = controller::clearResultAnimation, onCloseAction = controller::refresh)
}

/**
 * Takes every value through state and reports every user action through callbacks, each defaulting
 * to a no-op. The lid-opening progress is the only state it owns itself.
 */
@Composable
internal fun RewardBoxDialogContent(state: RewardBoxDialogState, onDefaultAction: () -> Unit = {}, onRefreshAction: () -> Unit = {}, onLedgerAction: (String) -> Unit = {}, onPrimaryAction: () -> Unit = {}, onSecondaryAction: () -> Unit = {}, onCloseAction: () -> Unit = {}) {
    val ledger = state.result
    // The Animatable is recreated for each transaction id. A result already credited with animate
    // false starts fully open at 1, so the reveal is not replayed. Every other case starts closed
    // at 0.
    val 宝箱打开进度 = remember(ledger?.transactionId) { Animatable(if (ledger?.status == "credited" && !ledger.animate) 1f else 0f) }
    val revealKey = ledger?.transactionId
    // onSecondaryAction runs only after animateTo completes the 720 ms reveal. If the id or
    // animate flag changes mid-animation, the effect is cancelled and the callback is skipped.
    LaunchedEffect(revealKey, ledger?.animate) { if (ledger != null && ledger.animate) { 宝箱打开进度.animateTo(1f, tween(720)); onSecondaryAction() } }
    val floating = rememberInfiniteTransition(label = "盲盒待开启")
    // floatY swings from 0 to -6 and back, taking 1.5 s each way. It is applied only while the box
    // is still waiting to be opened.
    val floatY by floating.animateFloat(0f, -6f, infiniteRepeatable(tween(1_500), RepeatMode.Reverse), label = "盲盒漂浮")
    AppDialog("激励盲盒", { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The lift applies only when the box is playable, not opening and not credited. The scale
        // grows from 1.0 to 1.06 as progress goes from 0 to 1, and scaleY copies scaleX. The 72 dp
        // size comes first in the chain, so it bounds the artwork's own 104 dp size.
        RewardBoxArtwork(宝箱打开进度.value, Modifier.size(72.dp).graphicsLayer { translationY = if (state.playable && !state.opening && ledger?.status != "credited") floatY.dp.toPx() else 0f; scaleX = 1f + 宝箱打开进度.value * .06f; scaleY = scaleX })
        // The amount row appears only for a credited result with a positive amount; a credited
        // zero falls back to state.message. The ledger button appears only when a transaction id
        // exists.
        if (ledger?.status == "credited" && ledger.amount > 0) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { AppText("+${ledger.amount} ${CurrencyUnit.symbol()}", color = AppTheme.colors.accent, style = AppTheme.typography.titleLarge); ledger.transactionId?.let { transactionId -> AppButton("查看流水", { onLedgerAction(transactionId) }, variant = ButtonVariant.Text, size = ButtonSize.Sm) } } else AppText(state.message, color = AppTheme.colors.textPrimary, textAlign = TextAlign.Center, style = AppTheme.typography.titleSmall)
        AppText(state.next, color = AppTheme.colors.textBody, textAlign = TextAlign.Center, style = AppTheme.typography.bodySmall)
        if (ledger?.status != "credited") AppText("打开后需完整观看视频，奖励以核验到账为准。", color = AppTheme.colors.textSecondary, textAlign = TextAlign.Center, style = AppTheme.typography.bodySmall)
        state.error?.let { AppText(it, color = AppTheme.colors.textBody, style = AppTheme.typography.bodySmall) }
        // The label checks opening before dailyDone. Enabling depends only on playable and not
        // opening, so dailyDone alone does not disable the button.
        AppButton(if (state.opening) "正在准备…" else if (state.dailyDone) "明天再来" else "打开激励盲盒", onDefaultAction, enabled = state.playable && !state.opening, loading = state.opening)
        if (state.watchRecords.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { AppText("今日盲盒记录", color = AppTheme.colors.textPrimary, style = AppTheme.typography.titleSmall); AppText(state.todayTotal?.let { "今日到账 · +$it ${CurrencyUnit.symbol()}" } ?: "今日到账 · —", color = AppTheme.colors.highlight, style = AppTheme.typography.bodySmall) }
            // Rows are ceil(count / 4), computed as (n + 3) / 4, at 80 dp each, capped at 112 dp.
            // For example, 3 records give 1 row and 80 dp, while 5 records give 2 rows and 160 dp,
            // capped to 112 dp so the grid scrolls.
            LazyVerticalGrid(GridCells.Fixed(4), modifier = Modifier.fillMaxWidth().height((((state.watchRecords.size + 3) / 4) * 80).coerceAtMost(112).dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { watchItems(state.watchRecords, onLedgerAction) }
            // Loading more reuses onCloseAction, which RewardBoxDialog wires to
            // controller.refresh. The button stays disabled while a page is loading or the box is
            // opening.
            if (state.hasMore) AppButton(if (state.loadingMore) "加载中…" else "加载更多今日记录", onCloseAction, variant = ButtonVariant.Text, size = ButtonSize.Sm, enabled = !state.loadingMore && !state.opening, loading = state.loadingMore)
        }
        // Retry picks onCloseAction when more pages exist, otherwise onRefreshAction.
        // RewardBoxDialog binds both to controller.refresh.
        state.recordsError?.let { AppText(it, color = AppTheme.colors.textBody, style = AppTheme.typography.bodySmall); AppButton("重试记录", if (state.hasMore) onCloseAction else onRefreshAction, variant = ButtonVariant.Text, size = ButtonSize.Sm) }
    } }, actions = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // This button shows for pending or held results, or for any load error, and is disabled
        // while opening.
        if (ledger?.status == "pending" || ledger?.status == "held" || state.error != null) AppButton("刷新核验状态", onRefreshAction, variant = ButtonVariant.Quiet, enabled = !state.opening)
        // Close and outside dismissal both call onPrimaryAction, which RewardBoxDialog binds to
        // dismissPrompt.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) { AppButton("关闭", onPrimaryAction, variant = ButtonVariant.Text, size = ButtonSize.Sm) }
    } }, onDismiss = onPrimaryAction)
}

/**
 * Adds one grid cell per record, keyed by record id, so ids must be unique within the list;
 * duplicate keys make the lazy grid throw. Any status not matched below falls back to the
 * in-verification label.
 */
internal fun LazyGridScope.watchItems(records: List<WatchRecord>, onLedger: (String) -> Unit) {
    items(records, key = { it.id }) { record ->
        val label = when (record.status) {
            "credited" -> "已到账"
            "awaiting_price_auth" -> "收益待核验"
            "held_policy" -> "暂缓结算"
            "no_reward" -> "未发奖"
            "rejected" -> "未通过"
            "expired" -> "已过期"
            "held" -> "待审核"
            "incomplete" -> "未完成"
            else -> "核验中"
        }
        // A cell is clickable only when it has a transaction id. Merged semantics give screen
        // readers one description: the time, the label, and either the income or a no-income text.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).appClickable(onClick = { record.transactionId?.let { onLedger(it) } }, enabled = record.transactionId != null).semantics(mergeDescendants = true) { contentDescription = "${DateFormatter.formatTime(record.startedAt)}，$label，${if (record.status == "credited") "收入 ${record.walletAmount} ${CurrencyUnit.symbol()}" else "暂无到账收入"}" },
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Credited records get the success background with an accent icon; every other status
            // uses muted colours.
            Box(Modifier.size(32.dp).background(if (record.status == "credited") AppTheme.colors.success else AppTheme.colors.muted, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { ConfiguredIcon(AppIcons.rewardBox, null, Modifier.size(20.dp), if (record.status == "credited") AppTheme.colors.accent else AppTheme.colors.textSecondary) }
            // Credited records show their amount in place of the label, wrapped to at most two
            // lines.
            AppText(if (record.status == "credited") "+${record.walletAmount} ${CurrencyUnit.symbol()}" else label, color = if (record.status == "credited") AppTheme.colors.highlight else AppTheme.colors.textBody, textAlign = TextAlign.Center, maxLines = 2, style = AppTheme.typography.bodySmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Normal, lineHeight = 13.sp))
            // Only the first five characters of the formatted start time are shown, whereas the
            // content description uses the full string.
            AppText(DateFormatter.formatTime(record.startedAt).take(5), color = AppTheme.colors.textSecondary, style = AppTheme.typography.bodySmall.copy(fontSize = 9.sp, lineHeight = 12.sp))
        }
    }
}

/**
 * Draws a round backdrop, a chest body and a lid, each with a centre strip. openProgress raises
 * the lid and adds fading sparkles and glows.
 */
@Composable
internal fun RewardBoxArtwork(openProgress: Float = 0f, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
    // The description switches as soon as progress is above zero, not only when fully open.
    Canvas(modifier.size(104.dp).semantics { contentDescription = if (openProgress > 0f) "盲盒已打开" else "待开启的盲盒" }) {
        // One unit is a hundredth of the canvas width.
        val u = size.width / 100f
        // The lid rises from 33u to 13u as progress goes from 0 to 1. For example, at 0.5 lidY is
        // (33 - 10) u = 23u.
        val lidY = (33f - openProgress * 20f) * u
        // A 90u square with a 45u corner radius renders as a full circle.
        drawRoundRect(c.success, Offset(5f * u, 5f * u), Size(90f * u, 90f * u), CornerRadius(45f * u))
        drawRoundRect(c.accent, Offset(22f * u, 45f * u), Size(56f * u, 38f * u), CornerRadius(6f * u))
        // The 8u strip spans 46u to 54u, centring it on 50u. The lid strip below uses the same
        // span so the two line up.
        drawRect(c.highlight, Offset(46f * u, 45f * u), Size(8f * u, 38f * u))
        drawRoundRect(c.accent, Offset(18f * u, lidY), Size(64f * u, 16f * u), CornerRadius(4f * u))
        drawRect(c.highlight, Offset(46f * u, lidY), Size(8f * u, 16f * u))
        if (openProgress > 0f) {
            // Eight sparkles sit at 45° steps around the canvas centre. Their radius grows from
            // 24u to 46u at full open, while alpha fades from 1 to 0.6.
            repeat(8) { i ->
                val angle = i * PI / 4
                val radius = (24f + openProgress * 22f) * u
                drawCircle(c.highlight.copy(alpha = 1f - openProgress * .4f), 2.5f * u, Offset(size.width / 2 + cos(angle).toFloat() * radius, size.height / 2 + sin(angle).toFloat() * radius))
            }
            // These three glows fade in directly with progress, reaching full opacity once the lid
            // is fully open.
            drawCircle(c.highlight.copy(alpha = openProgress), 7f * u, Offset(50f * u, 38f * u))
            drawCircle(c.highlight.copy(alpha = openProgress), 3f * u, Offset(29f * u, 24f * u))
            drawCircle(c.highlight.copy(alpha = openProgress), 3f * u, Offset(75f * u, 20f * u))
        }
    }
}
