/*
 * Trailing lazy-list item with a block button that begins adding an address, making the same two
 * state writes as the empty-state action.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.model.ShopAddress
import app.ui.components.AppBlockButton

class AddAddressItem(
    private val selectedState: MutableState<ShopAddress?>,
    private val sheetState: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope) {
        AppBlockButton(
            text = "新增收货地址",
            onClick = remember {
                {
                    // The handler is remembered once, and the null selection goes first so the
                    // sheet is shown only after the previous choice is cleared.
                    selectAddress2(selectedState, null)
                    setSheetVisible(sheetState, true)
                }
            },
        )
    }
}
