/*
 * Gives a ShopProduct the same ColumnScope.renderContent shape as the order sections, delegating
 * everything to ShopStatusHeader.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ShopProduct

class ProductInfoContent(private val product: ShopProduct) {
    @Composable
    fun ColumnScope.renderContent() {
        ShopStatusHeader(product)
    }
}
