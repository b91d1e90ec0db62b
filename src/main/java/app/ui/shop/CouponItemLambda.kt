/*
 * Builds one item of an indexed lazy list. It takes the ShopAddress at the given index, remembers
 * a CouponItemAction built from that item and the two shared MutableState values, and passes it as
 * onCheckNow to updateCardSection. The list and both states are held by the lambda and shared by
 * every item it renders, and items.get throws if index is outside the list.
 */
package app.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.model.ShopAddress

class CouponItemLambda(
    private val items: List<ShopAddress>,
    private val flag: MutableState<Boolean>,
    private val pending: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, bits: Int) {
        // Compose change flags: bits 1-3 track the scope, bits 4-6 track the index
        var changedFlags: Int = bits
        if ((bits and 6) == 0) {
            val isChangedScope = composer.changed(scope)
            changedFlags = bits or (if (isChangedScope) 4 else 2)
        }
        if ((bits and 48) == 0) {
            val isChangedIndex = composer.changed(index)
            changedFlags = changedFlags or (if (isChangedIndex) 32 else 16)
        }
        // Example: with incoming bits 128 and both scope and index unchanged, the flags become 128
        // + 2 + 16 = 146, so the body may skip; if the scope changed the value is 132 and the body
        // runs.
        if ((changedFlags and 147) == 146) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) traceEventStart(-1091073711, changedFlags, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        val item = items.get(index)
        composer.startReplaceGroup(-505481000)
        composer.startReplaceGroup(1923360159)
        val invalid = composer.changed(item)
        var callbackValue = composer.rememberedValue()
        // The action is rebuilt only when item changes or nothing is stored yet; flag and pending
        // are not keys, so their changes keep the same stored action.
        if (invalid || callbackValue == Composer.Empty) {
            callbackValue = CouponItemAction(item, flag, pending)
            composer.updateRememberedValue(callbackValue)
        }
        val callback = callbackValue as () -> Unit
        composer.endReplaceGroup()
        updateCardSection(
            item = item,
            onCheckNow = callback,
            composer = composer,
            changed = 0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }

}
