/*
 * Renders a product's summary into a column by handing it entirely to ShopProductSummary.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ShopProduct

private class ProductSectionContent(private val product: ShopProduct) {
    @Composable
    fun ColumnScope.render() {
        ShopProductSummary(product)
    }
}
