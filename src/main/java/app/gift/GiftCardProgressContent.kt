/*
 * Renders the streak section of a gift activity card and chooses its action buttons. It reads the
 * optional participation, the activity and the shared GiftState; with no participation, a zero
 * streak and the activity's day count are used. Each button only forwards to a caller callback,
 * and cancel just sets cancelDialogShown so the caller can confirm first. Buttons disable and show
 * loading while state.busy is set.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.model.GiftActivity
import app.model.GiftParticipation
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.NoticeBar
import app.util.DateFormatter

private class GiftCardProgressContent(
    private val active: Boolean,
    private val colors: AppColors,
    private val participation: GiftParticipation?,
    private val activity: GiftActivity,
    private val onVoucherClick: (String) -> Unit,
    private val onVoucherMissing: () -> Unit,
    private val state: GiftState,
    private val onRetry: () -> Unit,
    private val onCheckIn: () -> Unit,
    private val hasOtherActive: Boolean,
    private val onStart: () -> Unit,
    private val cancelDialogShown: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // With active true the title, body and button all use the finished-task wording, so active
        // marks the reward stage, not a running streak.
        AppText(
            text = if (active) "本次任务已完成" else "我的连续打卡",
            color = colors.textPrimary,
            style = AppTheme.typography.titleStyle,
        )

        // Without a participation the counter reads 0 against the activity's day count, for
        // example 0 / 7.
        val current = participation?.streak ?: 0
        AppText(
            text = "$current / ${participation?.days ?: activity.days} 天",
            color = colors.accent,
            style = AppTheme.typography.numberStyle,
        )

        LinearProgressIndicator(
            progress = { progressOf(participation, activity) },
            color = colors.accent,
            trackColor = colors.track,
            modifier = Modifier.fillMaxWidth(),
        )

        AppText(
            text = when {
                active -> "专属礼品券已到账，可立即兑换"
                else -> "每天完整完成广告后才记一次打卡"
            },
            color = colors.textSecondary,
            style = AppTheme.typography.bodyStyle,
        )

        // The dates line is skipped for a null or empty list; dates are sorted in their natural
        // order before joining.
        participation?.checkDates?.takeIf { it.isNotEmpty() }?.let { dates ->
            AppText(
                text = "已打卡：${dates.sorted().joinToString("、")}",
                color = colors.textSecondary,
                style = AppTheme.typography.captionStyle,
            )
        }
        participation?.createdAt?.let { joined ->
            AppText(
                text = "参加时间：${DateFormatter.format(joined)}",
                color = colors.textSecondary,
                style = AppTheme.typography.captionStyle,
            )
        }
        participation?.issuanceError?.let { error ->
            NoticeBar(error)
        }

        when {
            active -> ActionButton(
                text = "查看礼品券",
                onClick = {
                    participation?.voucherId?.let(onVoucherClick) ?: onVoucherMissing()
                },
            )
            participation?.status == "READY" -> ActionButton(
                text = "重试领取礼品券",
                onClick = onRetry,
                enabled = !state.busy,
                loading = state.busy,
            )
            participation != null -> {
                ActionButton(
                    text = when {
                        participation.todayChecked -> "今日打卡已完成"
                        participation.pendingAdSession != null -> "查询广告核验结果"
                        else -> "看广告，完成今日打卡"
                    },
                    onClick = onCheckIn,
                    enabled = !state.busy && !participation.todayChecked && activity.status == "OPEN",
                    loading = state.busy,
                )
                ActionButton(
                    text = "取消当前活动",
                    onClick = { cancelDialogShown.value = true },
                    variant = ButtonVariant.Ghost,
                    enabled = !state.busy,
                )
            }
            else -> ActionButton(
                text = when {
                    hasOtherActive -> "先完成或取消进行中的活动"
                    state.progress?.canStartToday == false -> "明日可参加"
                    activity.status != "OPEN" -> "活动当前未开放"
                    else -> "开始我的打卡"
                },
                onClick = onStart,
                enabled = !state.busy && !hasOtherActive && state.progress?.canStartToday == true &&
                    activity.status == "OPEN",
                loading = state.busy,
            )
        }
    }

    private companion object {
        // Share of the streak already reached, clamped to 0..1; the target is never below one day.
        fun progressOf(participation: GiftParticipation?, activity: GiftActivity): Float {
            val current = participation?.streak ?: 0
            // A streak of 3 in a 7-day run gives 3/7, about 0.43; with days at 0 the target
            // becomes 1, so any positive streak fills the bar.
            val target = (participation?.days ?: activity.days).coerceAtLeast(1)
            return (current.toFloat() / target).coerceIn(0f, 1f)
        }
    }
}
