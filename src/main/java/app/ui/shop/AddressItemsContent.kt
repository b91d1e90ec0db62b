/*
 * Renders the address at a given lazy-list index as a row whose tap handler selects that address
 * and opens the sheet through a SelectAddressAction.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.model.ShopAddress

class AddressItemsContent(
    private val items: List<ShopAddress>,
    private val selectedState: MutableState<ShopAddress?>,
    private val sheetState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        items[index].run {
            renderAddressRow(
                address = this,
                onSelect = remember(this) {
                    SelectAddressAction(
                        address = this,
                        selectedState = selectedState,
                        sheetState = sheetState
                    )
                }
            )
        }
    }
}
