/*
 * Click handler for one address row that marks that address as selected and then opens the sheet;
 * invoke simply forwards to select.
 */
package app.ui.shop

import androidx.compose.runtime.MutableState
import app.model.ShopAddress

class SelectAddressAction(private val address: ShopAddress, private val selectedState: MutableState<ShopAddress?>, private val sheetState: MutableState<Boolean>) : () -> Unit {
    fun select() {
        selectAddress2(selectedState, address)
        setSheetVisible(sheetState, true)
    }

    override fun invoke() {
        select()
    }
}
