/*
 * Draws the scrollable body of the gift screen from a GiftState snapshot and picks one of four
 * layouts by the tab string: hall, vouchers, activity, or voucher detail for any other value. Data
 * enters only through state, and every tap goes back out through the callback parameters. The only
 * shared mutable value is bannerVisible, which is handed on to GiftCouponCard. GiftContent adds
 * its children straight into the caller's Column, so it must be called inside a ColumnScope. When
 * state.message is set, it shows above every tab.
 */
package app.gift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.FilterOption
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState2
import app.ui.components.HeroCard
import app.ui.components.NoticeBar
import app.gift.GiftPaginationFooter
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

/**
 * 礼品页滚动列的内容：按 [tab] 显示礼品大厅、兑换券列表、活动详情或兑换券详情。
 */
internal class GiftColumnContent(
    val state: GiftState,
    val tab: String,
    val onRefresh: () -> Unit,
    val onLoadMore: () -> Unit,
    val colors: AppColors,
    val onActivityClick: (String) -> Unit,
    val onFilterSelect: (String) -> Unit,
    val onVoucherClick: (String) -> Unit,
    val onClaimClick: () -> Unit,
    val onActivityAction: () -> Unit,
    val onRulesClick: () -> Unit,
    val onShowRules: () -> Unit,
    val bannerVisible: MutableState<Boolean>,
    val onVoucherAction: (String, String) -> Unit,
) {
    /**
     * The body never uses the ColumnScope receiver. The receiver only limits callers to a column
     * context, which is why the warning is suppressed.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    fun ColumnScope.GiftContent() {
        state.message?.let { NoticeBar(it) }
        when (tab) {
            "hall" -> {
                HeroCard { GiftHeroCard(colors) }
                // This card appears only while a round is in progress. Tapping it opens that
                // round's activityId, which may not be one of the activities listed below.
                state.progress?.current?.let { activity ->
                    AppCard(onClick = { onActivityClick(activity.activityId) }) { GiftPendingTask(activity, colors) }
                }
                // This shows only when canStartToday is explicitly false. A null progress or a
                // null flag shows nothing.
                if (state.progress?.canStartToday == false) NoticeBar("今天已领取礼品券，新一轮明天开始")
                // Chips appear only when there are at least two filters, so a single filter never
                // gets a chip row.
                if (state.filters.size > 1) {
                    // The "全部" option is placed before the backend filters and is selected by the
                    // same equality check against state.filter.
                    val options = listOf(FilterOption("", "全部")) + state.filters
                    Column(
                        Modifier.fillMaxWidth().testTag("gift-day-filters"),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Options fill rows of four. For example, 6 options give a row of 4 and a
                        // row of 2.
                        options.chunked(4).forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A short row gets 0.5-weight spacers on both sides. With 2
                                // buttons that is 1 weight per side plus 2 for the buttons, 4 in
                                // total, so the buttons stay close to full-row width and the row
                                // is centred.
                                repeat(4 - row.size) { Spacer(Modifier.weight(0.5f)) }
                                row.forEach { option ->
                                    val selected = state.filter == option.value
                                    AppButton(
                                        option.label,
                                        { onFilterSelect(option.value) },
                                        Modifier.weight(1f),
                                        if (selected) ButtonStyle.Primary else ButtonStyle.Ghost,
                                        ButtonSize.Xs,
                                        selected = selected
                                    )
                                }
                                repeat(4 - row.size) { Spacer(Modifier.weight(0.5f)) }
                            }
                        }
                    }
                }
                // The empty state offers a refresh. The chunked loop below then draws nothing.
                if (state.activities.isEmpty()) EmptyState2("暂时没有开放的礼品活动", body = "活动由后台配置，稍后再来看看", actionLabel = "刷新", onAction = onRefresh)
                // Activities are laid out in two columns.
                state.activities.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { activity ->
                            AppCard(
                                onClick = { onActivityClick(activity.id) },
                                contentPadding = PaddingValues(AppTheme.dimens.padding),
                                modifier = Modifier.weight(1f)
                            ) {
                                GiftRewardCard(activity, colors, state, onActivityClick)
                            }
                        }
                        // When the count is odd, the last row gets a filler spacer so its single
                        // card keeps half the width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // The footer appears only when there is another page, a load is running, or a load
                // error should stay visible.
                if (state.hasMore || state.loadingMore || state.moreError != null) {
                    // resetKey combines page and filter. For example, page 2 with filter "x" gives
                    // "gift-2-x", so the key changes whenever either value changes.
                    GiftPaginationFooter(
                        hasMore = state.hasMore,
                        loading = state.loadingMore,
                        error = state.moreError,
                        resetKey = "gift-${state.page}-${state.filter}",
                        onLoadMore = onLoadMore,
                    )
                }
            }

            "vouchers" -> {
                // Vouchers are issued automatically after the streak target is met, so an empty
                // list just shows this explanation with no action.
                if (state.vouchers.isEmpty()) EmptyState2("暂无兑换券", body = "白拿好物连续打卡达标后自动发券")
                state.vouchers.forEach { voucher ->
                    AppCard(
                        onClick = { onVoucherClick(voucher.voucherId) },
                        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing)
                    ) { GiftVoucherItem(voucher, colors) { onVoucherClick(voucher.voucherId) } }
                }
                // Unlike the hall, this footer shows whenever the list is non-empty, whatever the
                // paging flags say.
                if (state.vouchers.isNotEmpty()) {
                    GiftPaginationFooter(
                        hasMore = state.hasMore,
                        loading = state.loadingMore,
                        error = state.moreError,
                        resetKey = "vouchers-${state.page}-${state.voucherTab}",
                        onLoadMore = onLoadMore
                    )
                }
            }

            "activity" -> {
                // Without a loaded activity, GiftContent returns here, so only the notice bar
                // above is drawn.
                val activity = state.activity ?: return
                val participation = state.participation
                val progress = state.progress
                // 进行中的轮次属于别的活动
                val otherRoundProgress = progress?.current?.let { it.activityId != activity.id } == true
                // The activity counts as complete if it was claimed or if the participation status
                // is "REWARDED". Either one is enough.
                val complete = activity.claimed || participation?.status == "REWARDED"
                giftProductImage(
                    activity.product,
                    Modifier.fillMaxWidth().height(190.dp)
                )
                // The title and reference price come from the product, falling back to the
                // activity's own name and faceValue.
                AppText2(activity.product?.title ?: activity.name, color = colors.textPrimary, style = AppTheme.type.title)
                AppText2(
                    "参考价 ¥${formatAmount(activity.product?.marketPrice ?: activity.faceValue)} · 连续 ${activity.days} 天免费领",
                    color = colors.textSecondary,
                    style = AppTheme.type.body
                )
                AppCard(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing)
                ) {
                    // The arguments are positional, so their order must match GiftCouponCard's
                    // parameter list exactly.
                    GiftCouponCard(
                        complete,
                        colors,
                        participation,
                        activity,
                        onVoucherClick,
                        onClaimClick,
                        state,
                        onActivityAction,
                        onRulesClick,
                        otherRoundProgress,
                        onShowRules,
                        bannerVisible
                    )
                }
                // The rules card always follows the coupon card for the shown activity.
                AppCard { GiftRules(colors, activity) }
            }

            else -> state.voucher?.let { voucher ->
                giftProductImage(
                    voucher.product,
                    Modifier.fillMaxWidth().height(190.dp)
                )
                // This branch handles every other tab value. It draws nothing when state.voucher
                // is null.
                AppText2(voucher.name, color = colors.textPrimary, style = AppTheme.type.title)
                AppText2("¥${formatAmount(voucher.faceValue)}", color = colors.price, style = AppTheme.type.title)
                AppCard(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing)
                ) {
                    // Voucher actions pass two strings back to the caller through onVoucherAction.
                    GiftVoucherCard(voucher, colors, onVoucherAction)
                }
            }
        }
    }
}
