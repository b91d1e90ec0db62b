/*
 * Renders the shop page: a navigation bar with search and order actions above a pull-to-refresh
 * area that holds an optional category bar and a lazy list of sort controls, error and loading
 * blocks, product rows and a pagination footer. All content is derived from the single
 * ShopViewState passed in, and every user action is reported through callbacks rather than
 * changing state here. Layout sizes come from the theme, with the card gap and column count read
 * from page and brand settings. A key built from the current category, sort and filter selections
 * drives a one-time scroll to the top when any of them changes.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.ui.components.AppIcons
import app.ui.components.AppNavAction
import app.ui.components.AppNavBar
import androidx.compose.foundation.lazy.LazyColumn
import app.ui.components.RefreshBox
import app.ui.components.appDimens
import app.ui.components.categoryButtons
import app.ui.components.edgePadding
import app.ui.components.keyFor
import app.ui.components.LocalShopStyle
import app.ui.components.columns
import app.ui.components.dimenOr
import app.ui.components.getBrand
import app.ui.components.LocalShowDirectoryError
import app.model.ReadMode
import app.model.ShopProduct
import app.ui.theme.AppTheme

/**
 * Callers must supply every callback except onProductAction, which falls back to onOpenProduct;
 * passing null for onBack leaves it null in the navigation bar.
 */
@Composable

fun ShopScreen(

    state: ShopViewState,

    onRefresh: () -> Unit,

    onLoadMore: () -> Unit,

    onSelectCategory: (Int) -> Unit,

    onSelectSort: (Int) -> Unit,

    onOpenSearch: () -> Unit,

    onOpenProduct: (ShopProduct) -> Unit,

    onOpenOrders: () -> Unit,

    onOpenAddresses: () -> Unit,

    onOpenWallet: () -> Unit,

    onRetry: () -> Unit,

    onBack: (() -> Unit)?,

    onProductAction: (ShopProduct) -> Unit = onOpenProduct

) {

    val colors = AppTheme.colors

    // Only cardGap is replaced: the shop page's own item_gap is used if set, otherwise the header
    // page's item_gap, and the number is taken as dp.
    val dimens = appDimens().copy(
        cardGap = LocalShopStyle.current.getPageMeta("shop").dimenOr(
            "item_gap",
            LocalShopStyle.current.getHeaderPage().dimen("item_gap"),
        ).dp,
    )

    val config = LocalShopStyle.current

    val showDirectoryError = LocalShowDirectoryError.current

    val listState = rememberLazyListState()

    // This column count sets both the loading placeholder count and the product row size, so the
    // two always match.
    val pageSize = config.getBrand(ReadMode.Shop).columns


    // Joins the three selections with colons; for example category 3, sort 1 and filter 0 give
    // "3:1:0", and changing any one of them yields a different key.
    val directoryKey = buildString {
        append(state.selectedCategory)
        append(':')
        append(state.selectedSort)
        append(':')
        append(state.selectedFilter)
    }

    // Starting from the current key means the first composition does not scroll, and because the
    // value is saveable, recreating the screen with the same selections does not jump back to the
    // top either.
    var lastTrackedDirectoryKey by rememberSaveable { mutableStateOf(directoryKey) }

    // Scrolls back to the top whenever the directory key changes.
    LaunchedEffect(directoryKey) {
        if (directoryKey != lastTrackedDirectoryKey) {
            listState.scrollToItem(0)
            lastTrackedDirectoryKey = directoryKey
        }
    }

    // The navigation bar keeps its natural height while the refresh area below takes all remaining
    // height through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // A blank subtitle becomes null, so the bar receives no subtitle instead of an empty one;
        // search is wired both through actionHandlers and as an explicit action below.
        AppNavBar(
            title = config.getPageMeta("shop").title,
            subtitle = config.getPageMeta("shop")
                .subtitle
                .takeIf { it.isNotBlank() },
            onBack = onBack,
            testTag = "shop-screens.shop-screen.header",
            actionHandlers = mapOf("search" to onOpenSearch),
        ) {
            AppNavAction(AppIcons.search, "\u641c\u7d22\u5546\u54c1", onOpenSearch)
            AppNavAction(AppIcons.orders, "\u5151\u6362\u8ba2\u5355", onOpenOrders)
        }

        // Pull-to-refresh wraps both the category bar and the list, so either can start a refresh.
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .edgePadding()
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val categories = state.categories
                // The bar is drawn only when at least one category id is in visibleCategoryIds; if
                // none are, it is omitted entirely.
                if (categories.any { it.id in state.visibleCategoryIds }) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("shop-category-bar")
                            .padding(horizontal = dimens.padX),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        categoryButtons(
                            state.categoryTabs,
                            state.selectedCategory,
                            onSelectCategory,
                            // One-based positions of the visible categories.
                            state.categories.mapIndexedNotNull { index, category ->
                                (index + 1).takeIf { category.id in state.visibleCategoryIds }
                            },
                        )
                    }
                }

                // weight(1f) lets the list fill the space left under the category bar inside this
                // column.
                LazyColumn(

                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("curation-directory"),

                    state = listState,

                    contentPadding = PaddingValues(

                        start = dimens.padX,

                        end = dimens.padX,

                        bottom = dimens.bottomPadding,

                    ),

                    verticalArrangement = Arrangement.spacedBy(dimens.cardGap),

                ) {

                    // The sort row is always item 0, so the scroll-to-top in the effect above
                    // brings it back into view.
                    item(key = "shop-sort") {

                        with(SortOptionsRow(
                            state = state,
                            onSelect = onSelectSort,
                            colors = colors,
                        )) { SortRowItem() }

                    }

                    // The categories error and the directory error are checked separately, so both
                    // can appear at once.
                    if (state.categoriesError != null) {

                        item(key = "categories-error") {

                            with(CategoryLoadErrorContent(

                                state = state,

                                onRetry = onRetry,

                            )) { showLoadError() }

                        }

                    }

                    // A directory error is shown only when the LocalShowDirectoryError flag is
                    // true, even if the state holds one.
                    if (state.directoryError != null && showDirectoryError) {

                        item(key = "directory-error") {

                            with(ErrorDetailContent(

                                state = state,

                                onRetry = onRetry,

                            )) { showErrorDetail() }

                        }

                    }

                    // Loading takes precedence; the empty state appears only when loading is off,
                    // there are no products and no directory error is set, whether or not that
                    // error is displayed.
                    if (state.isLoadingDirectory) {

                        item(key = "directory-loading") {

                            with(ProductHeaderContent(
                                count = pageSize,
                            )) { showProductHeader() }

                        }

                    } else if (state.products.isEmpty() && state.directoryError == null) {

                        item(key = "directory-empty") {

                            with(EmptyStateContent(state)) { showEmptyState() }

                        }

                    }

                    // Products are laid out in rows of pageSize items each.
                    itemsIndexed(

                        items = state.products.chunked(pageSize),

                        key = { index, row -> "shop-list-${keyFor(row.first().id, index)}" },

                    ) { _, row ->

                        ProductListItem(
                            products = row,
                            dimens = dimens,
                            columns = pageSize,
                            onOpenProduct = onOpenProduct,
                            state = state,
                            onProductAction = onProductAction,
                        )

                    }

                    // The pagination footer follows the last row and exists only while there are
                    // products, so an empty list offers no load-more trigger.
                    if (state.products.isNotEmpty()) {
                        item(key = "directory-pagination") {
                            with(ProductListContent(state, onLoadMore)) { showProductList() }
                        }
                    }

                }

            }

        }

    }

}
