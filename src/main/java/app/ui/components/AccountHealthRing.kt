/*
 * Draws a compact account-health ring that shows a 0–100 score as a progress arc with a label, and
 * opens a dialog with the full breakdown when pressed. A LaunchedEffect keyed on the snapshot and
 * its observation time waits for the snapshot's local deadline, then hides the snapshot and calls
 * the reset callback. The ring and the dialog both read the same derived `health` value, so they
 * fall back to their empty states together. Tone strings are mapped to theme colors for the ring
 * and to color roles for the dialog chip, and HealthValueRow lays out the dialog's label/value
 * lines.
 */
package app.ui.components

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.model.AccountHealth
import app.config.CurrencyUnit
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import kotlinx.coroutines.delay

/**
 * 账号健康分圆环：内层显示当前健康分，点击弹出完整账号健康面板。
 * 本地 deadline 到达后停止展示快照并通知上层。
 */
@Composable
fun AccountHealthRing(
    account: AccountHealth?,
    message: String?,
    snapshotObservedAtElapsedMillis: Long,
    onDayReset: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Saved with rememberSaveable so an open dialog stays open across configuration changes,
    // unlike the deadline flag below.
    var showHealth by rememberSaveable { mutableStateOf(false) }
    // Keyed on the snapshot and its observation time, so a new account value or a new observation
    // time resets the flag to false and the snapshot is shown again. Only such a new key clears an
    // expired state.
    var remainingElapsed by remember(account, snapshotObservedAtElapsedMillis) { mutableStateOf(false) }
    // The effect below can stay suspended in `delay` for a long time. Reading the callback through
    // rememberUpdatedState means it calls the latest lambda without restarting the timer when the
    // parent passes a new one.
    val currentOnDayReset by rememberUpdatedState(onDayReset)

    // Changing either key cancels the pending delay and starts a new one. A null account ends the
    // effect at once, so no deadline fires and the callback is never called.
    LaunchedEffect(account, snapshotObservedAtElapsedMillis) {
        val snapshot = account ?: return@LaunchedEffect
        // The wait comes from the snapshot's remaining time, measured against elapsedRealtime,
        // which is monotonic and not affected by wall-clock changes. kotlinx `delay` returns
        // immediately for zero or negative values, so an already-expired snapshot is hidden on the
        // first run of the effect.
        delay(
            snapshot.remainingMillis(
                snapshotObservedAtElapsedMillis,
                SystemClock.elapsedRealtime(),
            ),
        )
        // The flag is set before the callback, so the ring stops showing the snapshot even if the
        // caller never supplies a new one.
        remainingElapsed = true
        currentOnDayReset()
    }
    // 本地 deadline 达到后本组件只停止展示，绝不自己 reload。
    val health = if (remainingElapsed) null else account

    val colors = AppTheme.colors
    // A null snapshot, or any tone string other than the three listed, falls back to the muted
    // text color.
    val tone = when (health?.tone) {
        "warn" -> colors.warn
        "good" -> colors.success
        "bad" -> colors.danger
        else -> colors.textMuted
    }
    // The score is scaled to a fraction of the circle. For example, a score of 72 becomes 0.72,
    // which is a 259.2° sweep. A null snapshot animates the arc back to zero.
    val progress by animateFloatAsState(
        targetValue = (health?.score ?: 0) / 100f,
        label = "账号健康分",
    )
    // The snapshot's own label wins. Without a snapshot, a non-null message means the data needs a
    // refresh, and otherwise the label reads as still evaluating.
    val label = health?.label ?: if (message != null) "待刷新" else "评估中"
    // The 48dp minimum size gives an accessible touch target, even though the ring itself is only
    // 34dp.
    Column(
        modifier = Modifier
            .widthIn(min = 48.dp)
            .heightIn(min = 48.dp)
            .pressable(onClick = { showHealth = true })
            .semantics(mergeDescendants = false) {
                // Screen readers hear the score, or a no-score placeholder when there is no
                // snapshot, followed by the same label shown on screen.
                contentDescription = "账号健康 ${health?.score?.toString() ?: "暂无分数"}，$label"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // A stroke is centered on its path, so the arc is inset by half the stroke width
                // and shrunk by the full width to stay inside the canvas. In a 34dp box with a 3dp
                // stroke, the arc bounds are 31dp square and start at 1.5dp.
                val stroke = 3.dp.toPx()
                val inset = stroke / 2f
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // This is the full-circle background track, drawn first so the progress arc paints
                // over it.
                drawArc(
                    color = colors.divider,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke),
                )
                // A start angle of -90° puts the start at twelve o'clock, and a positive sweep
                // runs clockwise. The round cap softens the end of the arc.
                drawArc(
                    color = tone,
                    startAngle = -90f,
                    sweepAngle = progress * 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            // Without a snapshot, the center shows a dash instead of a number.
            AppText(
                text = health?.score?.toString() ?: "—",
                color = tone,
                style = AppTheme.type.body,
            )
        }
        AppText(text = label, color = tone, style = AppTheme.type.label)
    }

    // The dialog reads `health` rather than `account`. If the deadline passes while the dialog is
    // open, it switches to the unsynced panel.
    if (showHealth) {
        AppDialog(
            title = "账号健康",
            content = {
                val current = health
                if (current == null) {
                    // Empty state: the caller's message is shown when present, otherwise a default
                    // prompt to refresh.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.surface, RoundedCornerShape(SizeTokens.listItemGap))
                            .padding(SizeTokens.spaceS),
                        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AppText(
                            text = "今日状态暂未同步",
                            color = colors.textPrimary,
                            style = AppTheme.type.title,
                        )
                        AppText(
                            text = message ?: "正在获取今日状态，请刷新后查看。",
                            color = colors.textSecondary,
                            style = AppTheme.type.body,
                        )
                    }
                } else {
                    // Header row: the weighted score on the left takes the free width, and the
                    // chip and business day are aligned to the right end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.surface, RoundedCornerShape(SizeTokens.listItemGap))
                            .padding(SizeTokens.spaceS),
                        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            AppText(
                                text = current.score.toString(),
                                color = tone,
                                style = AppTheme.type.number,
                            )
                            AppText(
                                text = "分",
                                color = colors.textSecondary,
                                style = AppTheme.type.body,
                                modifier = Modifier.padding(bottom = SizeTokens.spaceXxs),
                            )
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // Uses the same tone mapping as the ring, but maps to chip color
                            // roles; unknown tones become Muted.
                            StateChip(
                                text = current.label,
                                role = when (current.tone) {
                                    "warn" -> AppColorRole.Warn
                                    "good" -> AppColorRole.Success
                                    "bad" -> AppColorRole.Danger
                                    else -> AppColorRole.Muted
                                },
                            )
                            AppText(
                                text = current.businessDay,
                                color = colors.textSecondary,
                                style = AppTheme.type.body,
                            )
                        }
                    }
                    // The "highlighted" rows act as section headers: the ad section, then income,
                    // then risk.
                    HealthValueRow(label = "广告", value = current.adStatus, highlighted = true)
                    StatGrid(
                        items = listOf(
                            StatItem(value = formatWan(current.requests), label = "请求"),
                            StatItem(value = formatWan(current.shown), label = "展示"),
                            StatItem(value = formatWan(current.failed), label = "失败"),
                            StatItem(value = formatWan(current.noFill), label = "无填充"),
                        ),
                    )
                    HorizontalDivider(color = colors.divider)
                    HealthValueRow(
                        label = "广告收益",
                        value = current.incomeStatus,
                        highlighted = true,
                    )
                    // Money values are formatted and followed by the currency unit. The request
                    // counts above go through a separate formatter.
                    HealthValueRow(
                        label = "今日到账",
                        value = "${formatPlain(current.income)} ${CurrencyUnit.symbol()}",
                        color = colors.accent,
                    )
                    // The pending line combines amount and count, and switches to the warning
                    // color only when at least one reward is pending.
                    HealthValueRow(
                        label = "待复核",
                        value = "${formatPlain(current.pendingAmount)} ${CurrencyUnit.symbol()} · ${current.pendingRewards} 笔",
                        color = if (current.pendingRewards > 0) colors.warning else colors.textPrimary,
                    )
                    HorizontalDivider(color = colors.divider)
                    HealthValueRow(
                        label = "风控状态",
                        value = current.riskStatus,
                        highlighted = true,
                    )
                    // Each restriction gets its own line of secondary text. An empty list adds
                    // nothing.
                    current.restrictions.forEach { item ->
                        AppText(
                            text = item,
                            color = colors.textSecondary,
                            style = AppTheme.type.body,
                        )
                    }
                    AppText(
                        text = "每日0点更新统计，复核及有效限制保留。\n无填充不代表风险，收益以实际到账为准。",
                        color = colors.textMuted,
                        style = AppTheme.type.body,
                    )
                }
            },
            actions = {
                AppButtonRow {
                    // Refresh only calls the callback. It neither closes the dialog nor clears the
                    // expired flag; that flag resets only when the caller supplies a new snapshot
                    // or observation time.
                    AppButton(
                        text = "刷新",
                        onClick = onRefresh,
                        modifier = Modifier.weight(1f),
                        style = ButtonStyle.Ghost,
                    )
                    // Both this button and dismissing the dialog only reset `showHealth`, so
                    // reopening shows whatever `health` is at that time.
                    AppButton(text = "知道了", onClick = { showHealth = false }, modifier = Modifier.weight(1f))
                }
            },
            onDismiss = { showHealth = false },
        )
    }
}

/**
 * Highlighted rows use the title style for the label and secondary body text for the value,
 * ignoring `color`. Plain rows show the label in secondary body text and the value in `color` with
 * the caption style. The 1 : 1.5 weights split the width left after spacing 40/60 between label
 * and value, and the value is right-aligned.
 */
@Composable
private fun HealthValueRow(
    label: String,
    value: String,
    highlighted: Boolean = false,
    color: Color = AppTheme.colors.textPrimary,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            text = label,
            color = if (highlighted) AppTheme.colors.textPrimary else AppTheme.colors.textSecondary,
            style = if (highlighted) AppTheme.type.title else AppTheme.type.body,
            modifier = Modifier.weight(1f),
        )
        AppText(
            text = value,
            color = if (highlighted) AppTheme.colors.textSecondary else color,
            style = if (highlighted) AppTheme.type.body else AppTheme.type.caption,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1.5f),
        )
    }
}
