/*
 * Renders the body of the gift check-in card inside a Column: a title, a streak counter, a
 * progress bar, optional check-in dates, join time and issuance error, then one action area. The
 * action area is chosen from the completed flag, the participation status and the shared GiftState
 * busy and progress values. Progress and the coupon tap go through two private helpers. Nothing is
 * stored here. Taps are reported through the callbacks, and cancel is reported only by setting
 * cancelRequested, which the caller must observe.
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
import app.ui.components.AppBlockButton
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.util.DateFormatter

@Composable
fun ColumnScope.GiftCouponCardContent(
    completed: Boolean,
    participation: GiftParticipation?,
    activity: GiftActivity,
    state: GiftState,
    hasActiveActivity: Boolean,
    colors: AppColors,
    cancelRequested: MutableState<Boolean>,
    onStart: () -> Unit,
    onCheckIn: () -> Unit,
    onRetry: () -> Unit,
    onVoucherClick: (String) -> Unit,
    onNoVoucher: () -> Unit,
) {
    AppText2(
        text = if (completed) "本次任务已完成" else "我的连续打卡",
        style = AppTheme.type.title,
        color = colors.textPrimary,
    )
    // The denominator falls back to the activity's days when there is no participation, so a user
    // who has not joined sees "0 / 7" for a seven-day activity.
    AppText2(
        "${participation?.streak ?: 0} / ${participation?.days ?: activity.days} 天",
        style = AppTheme.type.highlight,
        color = colors.primary,
    )
    // Progress is passed as a lambda that the indicator reads when it draws, and calcProgress
    // keeps the value within 0 to 1.
    LinearProgressIndicator(
        progress = { calcProgress(participation, activity) },
        modifier = Modifier.fillMaxWidth(),
        color = colors.primary,
        trackColor = colors.primaryLight,
    )
    AppText2(
        if (completed) "专属礼品券已到账，可立即兑换" else "每天成功展示插屏广告后记一次打卡",
        style = AppTheme.type.body,
        color = colors.textSecondary,
    )
    // Shown only when a participation exists and has at least one check-in date; the dates go
    // through CheckInDates.format before being joined.
    participation?.checkDates?.takeIf { it.isNotEmpty() }?.let { dates ->
        AppText2(
            "已打卡：${e5.CheckInDates.format(dates).joinToString("、")}",
            style = AppTheme.type.caption,
            color = colors.textSecondary,
        )
    }
    participation?.createdAt?.let { createdAt ->
        AppText2(
            "参加时间：${DateFormatter.format(createdAt)}",
            style = AppTheme.type.caption,
            color = colors.textSecondary,
        )
    }

    // An issuance error is shown in every state, above whichever buttons follow.
    participation?.issuanceError?.let {
        NoticeBar(it)
    }

    if (completed) {
        AppBlockButton("查看礼品券", {
            handleCouponClick(participation, onVoucherClick, onNoVoucher)
        })
    } else {
        // A participation with status "READY" that is not completed gets a retry button instead of
        // the check-in button, disabled and loading while busy.
        if (participation?.status == "READY") {
            AppBlockButton(
                "重试领取礼品券",
                onRetry,
                enabled = !state.isBusy,
                loading = state.isBusy,
            )
        } else {
            participation?.let {
                AppBlockButton(
                    if (it.isTodayChecked) "今日打卡已完成" else if (it.pendingAdSession != null) "查询广告核验结果" else "完成今日打卡",
                    onCheckIn,
                    enabled = !state.isBusy && !it.isTodayChecked && activity.status == "OPEN",
                    loading = state.isBusy,
                )
                // This only flips the shared flag, so no cancellation happens inside this
                // composable.
                AppBlockButton("取消当前活动", { cancelRequested.value = true }, enabled = !state.isBusy, style = ButtonStyle.Ghost)
            } ?: AppBlockButton(
                if (hasActiveActivity) "先完成或取消进行中的活动" else if (state.progress?.isCanStartToday == false) "明日可参加" else if (activity.status != "OPEN") "活动当前未开放" else "开始我的打卡",
                onStart,
                enabled = !state.isBusy && !hasActiveActivity && state.progress?.isCanStartToday == true && activity.status == "OPEN",
                loading = state.isBusy,
            )
        }
    }
}

/**
 * Divides the streak by the total days, with the total raised to at least 1 so zero days cannot
 * divide by zero, then clamps the result to 0..1. For example, 3 of 7 gives about 0.43 and 9 of 7
 * gives 1.
 */
private fun calcProgress(participation: GiftParticipation?, activity: GiftActivity): Float {
    val total = participation?.days ?: activity.days
    val streak = participation?.streak ?: 0
    return (streak.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)
}

/**
 * Calls onVoucherClick only when both the participation and its voucherId are non-null, and
 * otherwise calls onNoVoucher.
 */
private fun handleCouponClick(
    participation: GiftParticipation?,
    onVoucherClick: (String) -> Unit,
    onNoVoucher: () -> Unit,
) {
    val voucherId = participation?.voucherId
    if (participation != null && voucherId != null) {
        onVoucherClick(voucherId)
    } else {
        onNoVoucher()
    }
}
