/*
 * Renders one exchange order from the list as a shop action button.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.model.ExchangeOrder

class TabItemsContent(
    private val items: List<ExchangeOrder>,
    private val onSelect: (ExchangeOrder) -> Unit,
) {
    @Composable
    fun LazyItemScope.showTabItem(index: Int) {
        val item = items[index]
        // Keyed on onSelect and item, so one TabItemClick is reused across recompositions until
        // either changes; an index outside items throws.
        val onClick = remember(onSelect, item) { TabItemClick(onSelect, item) }
        ShopActionButton(item, onClick)
    }
}
