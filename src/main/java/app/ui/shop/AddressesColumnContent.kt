/*
 * Fills a column with the address list by handing the current items and the add callback to
 * EmptyState2.renderList, stretched to the full available size.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.EmptyState2

class AddressesColumnContent(
    private val addresses: AddressesState,
    private val onAdd: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        EmptyState2.renderList(
            items = addresses.items,
            onAdd = onAdd,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
