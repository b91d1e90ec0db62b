/*
 * Passes the category id read from categoryIdState to the view model, then clears "shopCategoryId"
 * in the entry's saved state so it is not applied again. Null does nothing.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import app.ui.shop.OrderListViewModel

internal suspend fun ConsumeCategoryEffect(
    categoryIdState: State<String?>,
    shopViewModel: OrderListViewModel,
    entry: NavBackStackEntry
) {
    val incoming = readCategoryId(categoryIdState)
    if (incoming != null) {
        shopViewModel.applyCategory(incoming)
        entry.savedStateHandle["shopCategoryId"] = null
    }
}
