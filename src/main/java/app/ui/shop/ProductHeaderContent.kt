/*
 * Renders an empty-state block with the product icon, passing title resource 2 and the held count
 * through as docs.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState
import app.ui.components.IconSet

class ProductHeaderContent(
    private val count: Int,
) {
    @Composable
    fun LazyItemScope.showProductHeader() {
        EmptyState(
            icon = IconSet.Product,
        )
    }
}
