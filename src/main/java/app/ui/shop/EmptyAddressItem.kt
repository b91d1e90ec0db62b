/*
 * Lazy-list item shown when there are no addresses: an empty-state block with a title, subtitle
 * and action button whose click starts a new address entry.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.model.ShopAddress
import app.ui.components.EmptyState2

class EmptyAddressItem(
    private val selectedState: MutableState<ShopAddress?>,
    private val sheetState: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope) {
        EmptyState2.showEmpty(
            emptyTitle = "还没有收货地址",
            emptySubtitle = "兑换实物商品前需要先填写收货地址",
            btnLabel = "新增收货地址",
            onAction = remember {
                {
                    // The selection is cleared to null before the sheet is shown, so the sheet
                    // opens with no address chosen.
                    selectAddress2(selectedState, null)
                    setSheetVisible(sheetState, true)
                }
            }
        )
    }
}
