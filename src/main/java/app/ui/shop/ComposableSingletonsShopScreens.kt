/*
 * Keeps composable lambdas in one object so callers reuse the same instances: image placeholder
 * and fallback slots, and the empty-state item for order history.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.EmptyState2
import l.c0_2
import l.f.b_2.b_3
import l.f.b_2.c_2

internal object ComposableSingletonsKt {
    // Slot content for SubcomposeAsyncImage
    val placeholderLoading: @Composable c0_2.(c_2) -> Unit = {
        ShopImagePlaceholder()
    }
    /**
     * The loading and error slots draw the same placeholder, so both states look identical.
     */
    val placeholderError: @Composable c0_2.(b_3) -> Unit = {
        ShopImagePlaceholder()
    }
    val fallbackLoading: @Composable c0_2.(c_2) -> Unit = {
        ShopImageFallback()
    }
    val fallbackError: @Composable c0_2.(b_3) -> Unit = {
        ShopImageFallback()
    }
    val emptyOrderHistory: @Composable LazyItemScope.() -> Unit = {
        EmptyState2(
            "还没有兑换记录",
            Modifier,
            "去商城看看有什么可以兑换的"
        )
    }
}
