/*
 * Shows a refreshable, paged list of orders under a navigation bar that also links to an address
 * screen. The first ShopOrdersScreen builds an AdResult view model from LocalAppTheme with an
 * inline factory, starts loading when the screen becomes visible, and passes the state and the
 * view model's methods to the second overload. That overload only renders. It chooses between a
 * loading placeholder, an error card with retry, and a list made of an optional filter bar, order
 * cards or an empty message, and a pagination footer. User actions leave as callbacks, so what is
 * drawn follows the AdSlot state, apart from the scroll position.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.AdLazyColumn
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.EmptyState
import app.ui.components.IconSet
import app.ui.components.LoadingPlaceholder
import app.ui.components.AppIconButton
import app.ui.components.OnScreenVisible
import app.ui.components.RefreshBox
import app.ui.components.contentWidth
import app.ui.components.listItemKey
import app.ui.LocalAppTheme
import app.ui.theme.AppTheme

/**
 * Stateful entry point: navigation callbacks come from the caller, while refresh, retry, load-more
 * and filter selection are bound to the view model's methods.
 */
@Composable
fun ShopOrdersScreen(
    onOpenOrder: (String) -> Unit,
    onBack: () -> Unit,
    onOpenAddresses: () -> Unit
) {
    val services = LocalAppTheme.current
    // The factory ignores modelClass and extras and always builds an AdResult from the current
    // services. The unchecked cast only lets it satisfy the generic signature. viewModel() keeps
    // the instance in its store owner, so the factory runs on first creation, not on every
    // recomposition.
    val viewModel: AdResult = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            AdResult(services) as T
    })
    // Loading starts through OnScreenVisible rather than in the constructor. Retry reuses the same
    // load method.
    OnScreenVisible { viewModel.load() }
    val state = viewModel.state
    ShopOrdersScreen(
        state = state,
        onOpenOrder = onOpenOrder,
        onBack = onBack,
        onRefresh = viewModel::refresh,
        onRetry = viewModel::load,
        onLoadMore = viewModel::loadMore,
        onSelectFilter = viewModel::selectFilter,
        onOpenAddresses = onOpenAddresses
    )
}

/**
 * Renders purely from the given AdSlot and callbacks, and keeps no state of its own except the
 * list scroll position.
 */
@Composable
fun ShopOrdersScreen(
    state: AdSlot,
    onOpenOrder: (String) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onOpenAddresses: () -> Unit
) {
    val theme = AppTheme.colors
    // Remembered above the branches, so the scroll position survives when the content switches to
    // the loading or error branch and back.
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppNavBar(
            title = "兑换订单",
            onBack = onBack,
            actions = {
                AppIconButton(
                    icon = AppIcons.Location,
                    contentDescription = "收货地址",
                    onClick = onOpenAddresses
                )
            },
            section = "shop-screens.shop-orders-screen.header",
            menus = mapOf("addresses" to onOpenAddresses)
        )
        // isRefreshing is separate from isLoading, so a pull-to-refresh over existing orders keeps
        // the list on screen instead of the placeholder.
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh
        ) {
            // The placeholder and error card replace the content only when no orders are held.
            // With orders already loaded, a load in progress or an error falls through to the
            // list, so a failed load-more leaves the existing cards visible.
            if (state.isLoading && state.orders.isEmpty()) {
                LoadingPlaceholder(
                    IconSet.Record,
                    modifier = Modifier
                        .contentWidth()
                        .padding(
                            start = AppTheme.dimens.paddingStart,
                            end = AppTheme.dimens.paddingEnd,
                            top = AppTheme.dimens.paddingTop,
                            bottom = AppTheme.dimens.paddingTop
                        )
                )
            } else if (state.error != null && state.orders.isEmpty()) {
                // The retry action calls onRetry, which the stateful overload binds to load.
                AppCard {
                    EmptyState(
                        message = state.error ?: "",
                        name = "兑换订单暂时不可用",
                        title = "重新加载兑换订单",
                        onClick = onRetry,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            } else {
                // The filter bar, cards and footer share one lazy column, so they scroll together.
                AdLazyColumn(
                    modifier = Modifier
                        .contentWidth()
                        .fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = AppTheme.dimens.paddingStart,
                        end = AppTheme.dimens.paddingEnd,
                        top = AppTheme.dimens.paddingTop,
                        bottom = AppTheme.dimens.paddingBottom
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)
                ) {
                    // The filter bar is shown only when one of the filter options occurs in the state.
                    if (orderFilterOptions().any { it.status in state.statuses }) {
                        item {
                            OrderFilterBar(
                                state = state,
                                onSelectFilter = onSelectFilter
                            )
                        }
                    }

                    // The filter bar depends on statuses, not orders, so it can still appear above
                    // this empty message and let the user switch filters.
                    if (state.orders.isEmpty()) {
                        item {
                            EmptyState(
                                message = "可以兑换商品或焦点积木开始旅程。兑换申请中的状态抽象标签，基于旅程卡显示。",
                                icon = AppIcons.Location,
                                name = "暂无兑换订单",
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    } else {
                        // Keys come from listItemKey with the order id and its index, so rows keep
                        // an identity across recompositions as pages are appended.
                        itemsIndexed(
                            items = state.orders,
                            key = { index, order -> listItemKey(order.id, index) }
                        ) { _, order ->
                            // The detail route reads its argument as the order number, so a tap
                            // passes orderNo.
                            ShopOrderRow(
                                item = order,
                                onOpen = { onOpenOrder(order.orderNo) }
                            )
                        }
                        // Added only when orders exist, under a fixed key. The footer gets the
                        // whole state and onLoadMore, so whether more pages can be requested is
                        // decided inside PaginationFooter.
                        item(key = "pagination") {
                            PaginationFooter(
                                state = state,
                                onLoadMore = onLoadMore
                            )
                        }
                    }
                }
            }
        }
    }
}
