/*
 * Adapts updateOrderList to a ColumnScope content lambda. Unless the flags and composer allow a
 * skip, it reads the address list and the selected index from the shared ShopProductState on each
 * run and passes them on with the product and both address callbacks.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.model.ShopProduct

class CheckoutCardLambda(
    private val product: ShopProduct,
    private val state: ShopProductState,
    private val onSelectAddress: (Int) -> Unit,
    private val onAddAddress: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) traceEventStart(-2040254372, changed, -1, "com.ad.app.ui.screens.shop.ShopCheckoutScreen.<anonymous>.<anonymous>.<anonymous> (ShopScreens.kt:2152)")
        // The state is read at call time rather than captured, so a pass after the state changes
        // sends the new list and index.
        updateOrderList(
            product = product,
            addresses = state.addresses(),
            selectedAddressIndex = state.selectedAddressIndex(),
            onSelectAddress = onSelectAddress,
            onAddAddress = onAddAddress,
            composer = composer,
            changed = 0
        )
        if (isTraceInProgress()) traceEventEnd()
    }

}
