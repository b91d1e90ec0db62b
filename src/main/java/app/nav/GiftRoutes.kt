/*
 * The gift routes of the graph (gifts, gift/{id}, giftVouchers, giftVoucher/{id}): one page told
 * apart by its page key, through the ProductVoucherContent adapter.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.GiftScreen(page: String, navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val content = remember(page, navController) { ProductVoucherContent(page, navController) }
    with(content) { renderVoucherEntry(backStackEntry) }
}
