/*
 * The gift pages' pieces under the names GiftColumnContent calls: the card classes' render
 * functions under short names, the voucher card of the voucher page, the product picture, the
 * amount and empty-state forms, the getter-style reads of colors, fonts and sizes, the interstitial
 * that the check-in plays, and the stateful page the graph's gift routes show (giftScreen).
 */
package app.gift

import ad.banner.WindmillAdLoader
import ads.core.AdOutcome
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.config.CurrencyUnit
import app.model.AdSlot
import app.model.GiftActivity
import app.model.GiftParticipation
import app.model.ProductVoucher
import app.model.ShopProduct
import app.ui.LocalAppTheme
import app.ui.components.ActionButton
import app.ui.components.AppBlockButton
import app.ui.components.AppDialog
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText2
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.ErrorState
import app.ui.components.FilterPill
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.invoke
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import coil.compose.AsyncImage

// Getter-style reads (colors.accent(), AppTheme.type.title(), AppIcons.instance.gift()).
internal operator fun Color.invoke(): Color = this
/**
 * Each invoke returns its receiver unchanged, so a call such as AppTheme.type.title() yields
 * exactly the value the property already holds; nothing is computed.
 */
internal operator fun TextStyle.invoke(): TextStyle = this
internal operator fun Dp.invoke(): Dp = this
internal operator fun ImageVector.invoke(): ImageVector = this
/**
 * AppIcons is an object, so instance returns that same object, and AppIcons.instance.gift()
 * reaches its members.
 */
internal val AppIcons.instance: AppIcons get() = AppIcons

/** Hundredths as yuan, e.g. 1234 gives "12.34". */
internal fun formatAmount(f: Int) = f.toBigDecimal().movePointLeft(2).setScale(2).toPlainString()

/** The check-in's interstitial, through the same loader the welfare claims and the sign-in make-up use. */
internal suspend fun WindmillAdLoader.showAd(slot: AdSlot): AdOutcome = loadInterstitial(slot) {}

/**
 * Maps the positional title and body onto EmptyState's named title and message. The action label
 * and action default to null when not given.
 */
@Composable
internal operator fun EmptyState2.invoke(title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) =
    EmptyState(title = title, message = body, actionLabel = actionLabel, onAction = onAction)

/** The list footer under the names the gift lists pass. */
@Composable
internal fun GiftPaginationFooter(hasMore: Boolean, loading: Boolean, error: String?, resetKey: Any, onLoadMore: () -> Unit) =
    PaginationFooter(hasMore, loading, error, resetKey, onLoadMore)

@Composable
internal fun giftProductImage(product: ShopProduct?, modifier: Modifier) =
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(AppTheme.colors.surface), Alignment.Center) {
        // resolveUrl makes a server path absolute and returns null for a blank address, or for
        // plain http unless the server itself is http. A missing product, a missing cover or a
        // rejected address all fall back to the gift icon.
        val url = CurrencyUnit.resolveUrl(product?.cover)
        // ContentScale.Fit inside 12dp padding shows the whole picture on the surface background,
        // without cropping.
        if (url != null) AsyncImage(url, product?.title, Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit)
        else ConfiguredIcon(AppIcons.gift, null, Modifier.size(58.dp), tint = AppTheme.colors.muted)
    }

/**
 * Each card wrapper builds its content holder from the arguments, and with(...) brings the
 * holder's render function into scope under the ColumnScope receiver.
 */
@Composable
internal fun ColumnScope.GiftHeroCard(colors: AppColors) = with(GiftHeroCardContent(colors)) { renderHeroCard() }

/**
 * The holder takes colours before participation, the reverse of this wrapper's parameter order.
 */
@Composable
internal fun ColumnScope.GiftPendingTask(participation: GiftParticipation, colors: AppColors) =
    with(GiftPendingTaskContent(colors, participation)) { renderPendingTask() }

@Composable
internal fun ColumnScope.GiftRewardCard(activity: GiftActivity, colors: AppColors, state: GiftState, onClick: (String) -> Unit) =
    with(GiftRewardContent(activity, colors, state, onClick)) { renderRewardCard() }

/**
 * The arguments are reordered for GiftCouponCardContent. cancelRequested is handed down, so the
 * card and the page's cancel dialog share one flag.
 */
@Composable
internal fun ColumnScope.GiftCouponCard(
    completed: Boolean, colors: AppColors, participation: GiftParticipation?, activity: GiftActivity,
    onVoucherClick: (String) -> Unit, onCheckIn: () -> Unit, state: GiftState, onStart: () -> Unit, onRetry: () -> Unit,
    hasActiveActivity: Boolean, onNoVoucher: () -> Unit, cancelRequested: MutableState<Boolean>,
) = GiftCouponCardContent(completed, participation, activity, state, hasActiveActivity, colors, cancelRequested, onStart, onCheckIn, onRetry, onVoucherClick, onNoVoucher)

@Composable
internal fun ColumnScope.GiftRules(colors: AppColors, activity: GiftActivity) = GiftRulesContent(activity, colors)

@Composable
internal fun ColumnScope.GiftVoucherItem(voucher: ProductVoucher, colors: AppColors, onClick: (String) -> Unit) =
    GiftItemContent(voucher, colors, onClick)

/** The voucher page's card: an available voucher's button opens its product with the voucher (product id, voucher id). */
@Composable
internal fun ColumnScope.GiftVoucherCard(voucher: ProductVoucher, colors: AppColors, onUse: (String, String) -> Unit) {
    // The click's argument is passed to onUse as the voucher id, next to the voucher's productId.
    // A click on an unavailable voucher does nothing.
    GiftItemContent(voucher, colors) { if (voucher.isAvailable) onUse(voucher.productId, it) }
    // The order number appears only when the voucher carries usedOrderNo.
    voucher.usedOrderNo?.let { AppText2("兑换订单：$it", color = colors.textSecondary, style = AppTheme.type.caption) }
}

/**
 * The graph's gift page for [screenRoute] ("hall", "activity", "vouchers", "voucher"): one
 * CheckInViewModel per page, id and user, reloaded on resume; [productId] is the route's id (an
 * activity's or a voucher's).
 */
@Composable
internal fun giftScreen(
    screenRoute: String,
    productId: String?,
    onBack: () -> Unit,
    onOpenGiftProduct: (String) -> Unit,
    onOpenGiftVouchers: () -> Unit,
    onOpenGiftVoucher: (String) -> Unit,
    onOpenShopProduct: (String, String) -> Unit,
) {
    val services = LocalAppTheme.current
    // The cast is unchecked because the factory ignores modelClass and always builds a
    // CheckInViewModel. For example, route "activity", id a1 and user u7 give the key
    // "gift:activity:a1:u7", so another user or id gets its own view model. A null productId
    // appears as "null" in the key.
    @Suppress("UNCHECKED_CAST")
    val vm: CheckInViewModel = viewModel(
        key = "gift:$screenRoute:$productId:${services.storage.userId}",
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                CheckInViewModel(services, screenRoute, productId) as T
        },
    )
    // Reloads on every resume, including the first, so returning from a voucher or product page
    // shows current data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.reload() }
    val state = vm.state
    // This flag is owned by the page. The coupon card receives it as bannerVisible through
    // GiftColumnContent, and the dialog below is shown while it is true.
    val cancelRequested = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().testTag("gift-$screenRoute")) {
        // The title depends on the route, and any other route, "voucher" included, gets the
        // voucher detail title. Only the activity route shows the vouchers shortcut.
        AppNavBar(
            when (screenRoute) { "activity" -> "礼品打卡任务"; "vouchers" -> "我的兑换券"; "hall" -> "白拿好物"; else -> "兑换券详情" },
            onBack = onBack,
        ) { if (screenRoute == "activity") ActionButton("我的兑换券", onOpenGiftVouchers, size = ButtonSize.Xs) }
        // The filter pills appear only on the vouchers route and only with two or more filters. A
        // single filter shows no row.
        if (screenRoute == "vouchers" && state.filters.size > 1) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), Arrangement.spacedBy(6.dp)) {
            // The pills split the row evenly. A pill is selected when its key equals voucherTab,
            // and a tap goes to selectCategory.
            state.filters.forEach { f -> FilterPill(f.label, state.voucherTab == f.key, Modifier.weight(1f)) { vm.selectCategory(f.key) } }
        }
        when {
            // Loading is checked before the error. The error view retries through the same reload
            // as pull-to-refresh and resume.
            state.loading -> EmptyState(title = "加载中")
            state.error != null -> ErrorState(state.error, vm::reload)
            else -> RefreshBox(false, vm::reload, Modifier.weight(1f)) {
                ScrollColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The view model's methods are passed under GiftColumnContent's names, which
                    // differ from theirs: onRulesClick calls collectReward, onActivityAction calls
                    // loadActivity, onClaimClick calls unlockWithAd, and onShowRules opens the
                    // vouchers page. A change on either side must keep this mapping.
                    with(
                        GiftColumnContent(
                            state, screenRoute, vm::reload, vm::loadMore, AppTheme.colors,
                            onActivityClick = onOpenGiftProduct,
                            onFilterSelect = vm::selectTab,
                            onVoucherClick = onOpenGiftVoucher,
                            onClaimClick = vm::unlockWithAd,
                            onActivityAction = vm::loadActivity,
                            onRulesClick = vm::collectReward,
                            onShowRules = onOpenGiftVouchers,
                            bannerVisible = cancelRequested,
                            onVoucherAction = onOpenShopProduct,
                        ),
                    ) { GiftContent() }
                }
            }
        }
    }
    // The dialog is drawn after the Column, so it appears over the page whenever the flag is set.
    // Dismissing it clears the flag.
    if (cancelRequested.value) AppDialog(
        "确认取消当前活动？",
        GiftDialogSingletons.dialogContent,
        {
            // The flag is cleared before cancelActivity, so the dialog closes at once whatever the
            // cancel's outcome.
            AppBlockButton("确认取消并清除进度", { cancelRequested.value = false; vm.cancelActivity() })
            // This button only clears the flag; the activity and its progress are left as they
            // are.
            AppBlockButton("继续坚持", { cancelRequested.value = false }, style = ButtonStyle.Ghost)
        },
        onDismiss = { cancelRequested.value = false },
    )
}
