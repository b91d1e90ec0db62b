/*
 * Renders the body of a gift screen inside a Compose column, choosing a layout from the tab
 * string: a hall of activities with a duration filter, a voucher list with a status filter, one
 * activity's detail, or one voucher's exchange view. The class holds a single UiState snapshot
 * plus callbacks, and invoking it with a ColumnScope draws the content for that scope. Every user
 * action leaves through a constructor callback rather than changing UiState here.
 * cancelDialogState is only handed on to ActivityStatusBlock. The hall and voucher tabs page
 * through LoadMoreFooter with onLoadMore.
 */
package app.gift

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.ChipButton
import app.ui.components.EmptyState
import app.ui.components.HeroCard
import app.ui.components.LoadMoreFooter
import app.ui.components.NoticeBar

// 按 tab 渲染礼品页内容：hall、vouchers、activity，其余 tab 显示兑换面板
class GiftTabContent(
    private val uiState: UiState,
    private val tab: String,
    private val onOpenVouchers: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val colors: AppColors,
    private val onSelectActivity: (String) -> Unit,
    private val onSelectDuration: (String) -> Unit,
    private val onSelectVoucher: (String) -> Unit,
    private val onCheckIn: () -> Unit,
    private val onStart: () -> Unit,
    private val onConfirmCancel: () -> Unit,
    private val cancelDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val onSelectStatus: (String) -> Unit,
    private val onExchange: (String, Int) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Implementing the composable ColumnScope function type lets an instance be passed wherever a
     * column content lambda is expected.
     */
    @Composable
    override fun invoke(scope: ColumnScope) = scope.renderTabContent()

    @Composable
    private fun ColumnScope.renderTabContent() {
        // Any non-null message is shown above the content of every tab.
        uiState.message?.let { NoticeBar(it) }
        // Any tab other than the three named ones, including an empty string, shows the single
        // voucher from uiState.voucher, or nothing when that is null.
        when (tab) {
            "hall" -> {
                HeroCard(
                    content = {
                        HeroCardHeader(colors)
                    },
                )
                ActionButton("我的兑换券", onOpenVouchers, variant = ButtonVariant.Ghost)
                // The progress card appears only when both progress and its current entry exist,
                // and tapping it opens that activity by its activityId.
                uiState.progress?.current?.let { current ->
                    AppButton(
                        onClick = { onSelectActivity(current.activityId) },
                        content = {
                            TaskProgressCard(colors, current)
                        },
                    )
                }
                // Comparing with false rather than negating keeps the notice hidden when progress
                // is null.
                if (uiState.progress?.isCanStartToday == false) {
                    NoticeBar("今天已领取礼品券，新一轮明天开始")
                }
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The empty value stands for no duration filter. A chip is Primary when
                    // uiState.filter equals its value, so a filter of "" highlights the first
                    // chip.
                    listOf("" to "全部", "short" to "1–7天", "medium" to "8–30天", "long" to "31天以上").forEach { (value, label) ->
                        ChipButton(
                            label,
                            onClick = { onSelectDuration(value) },
                            variant = if (uiState.filter == value) ButtonVariant.Primary else ButtonVariant.Ghost,
                        )
                    }
                }
                // With no activities, the empty state offers onRefresh, and the chunked loop below
                // then draws no rows.
                if (uiState.activities.isEmpty()) EmptyState(
                    title = "暂时没有开放的礼品活动",
                    description = "活动由后台配置，稍后再来看看",
                    actionLabel = "刷新",
                    onAction = onRefresh,
                )
                // Activities are laid out two per row, so five activities give rows of 2, 2 and 1.
                uiState.activities.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { activity ->
                            AppButton(
                                modifier = Modifier.weight(1f),
                                padding = PaddingValues(AppTheme.dimens.padding),
                                onClick = { onSelectActivity(activity.id) },
                                content = {
                                    RewardCardContent(activity, colors, uiState, onSelectActivity)
                                },
                            )
                        }
                        // The spacer takes the empty half of a one-item row, so a lone last card
                        // keeps the same width as the others instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                // The key string joins page and filter, for example "gift-3-short", so it differs
                // whenever either value changes.
                LoadMoreFooter(uiState.hasMore, uiState.loadingMore, uiState.moreError, "gift-${uiState.page}-${uiState.filter}", onLoadMore)
            }

            "vouchers" -> {
                AppText("好礼，已经为你备好。", style = AppTheme.typography.titleMedium, color = colors.textPrimary)
                AppText("专属礼品券，兑换指定商品无需补付。", style = AppTheme.typography.bodyMedium, color = colors.textSecondary)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // These status values go to onSelectStatus, and the selected chip is the one
                    // equal to uiState.voucherTab.
                    listOf("AVAILABLE" to "可用", "FUTURE" to "未生效", "USED" to "已使用", "EXPIRED" to "已过期").forEach { (value, label) ->
                        ChipButton(
                            label,
                            onClick = { onSelectStatus(value) },
                            variant = if (uiState.voucherTab == value) ButtonVariant.Primary else ButtonVariant.Ghost,
                        )
                    }
                }
                // Unlike the hall, this empty state has no action button.
                if (uiState.vouchers.isEmpty()) EmptyState(
                    title = "这里还没有礼品券",
                    description = "参加白拿好物，连续打卡达标后自动发券",
                )
                uiState.vouchers.forEach { voucher ->
                    AppButton(
                        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                        onClick = { onSelectVoucher(voucher.id) },
                        content = {
                            GiftCardItemContent(voucher, colors, onSelectVoucher)
                        },
                    )
                }
                // The voucher footer key uses voucherTab in place of the duration filter, so it
                // changes when the status chip changes.
                LoadMoreFooter(uiState.hasMore, uiState.loadingMore, uiState.moreError, "vouchers-${uiState.page}-${uiState.voucherTab}", onLoadMore)
            }

            "activity" -> {
                // The activity tab draws nothing until uiState.activity is loaded.
                uiState.activity?.let { activity ->
                    val participation = uiState.participation
                    val current = uiState.progress?.current
                    // 进行中的是另一个活动
                    val hasOtherActivity = current != null && current.activityId != activity.id
                    // The activity counts as completed if it is already claimed or if the
                    // participation status is "REWARDED", even when the other flag says otherwise.
                    val isCompleted = activity.isClaimed || participation?.status == "REWARDED"
                    ProductImage(activity.product, Modifier.fillMaxWidth().height(190.dp))
                    AppText(
                        activity.product?.name ?: activity.title,
                        style = AppTheme.typography.titleMedium,
                        color = colors.textPrimary,
                    )
                    val product = activity.product
                    // Price falls back the same way as the title above: the product's price when a
                    // product is attached, otherwise the activity's referencePrice.
                    val price = if (product != null) product.price else activity.referencePrice
                    AppText(
                        "参考价 ¥${formatPrice(price)} · 连续 ${activity.requiredDays} 天免费领",
                        style = AppTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                    // The status block gets the completion and other-activity flags computed above
                    // together with the action callbacks. This card is given no onClick of its
                    // own.
                    AppButton(
                        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                        content = {
                            ActivityStatusBlock(isCompleted, colors, participation, activity, onSelectVoucher, onOpenVouchers, uiState, onCheckIn, onStart, hasOtherActivity, onConfirmCancel, cancelDialogState)
                        },
                    )
                    AppButton(
                        content = {
                            ActivityDetailCard(colors, activity)
                        },
                    )
                }
            }

            else -> uiState.voucher?.let { voucher ->
                ProductImage(voucher.product, Modifier.fillMaxWidth().height(190.dp))
                // The name and price come from the voucher itself, not from its product.
                AppText(voucher.name, style = AppTheme.typography.titleMedium, color = colors.textPrimary)
                AppText("¥${formatPrice(voucher.price)}", style = AppTheme.typography.titleMedium, color = colors.accent)
                // The exchange card receives onExchange, which takes a String and an Int.
                AppButton(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                    content = {
                        ExchangeCardContent(voucher, colors, onExchange)
                    },
                )
            }
        }
    }
}
