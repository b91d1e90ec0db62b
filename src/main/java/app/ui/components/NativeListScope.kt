/*
 * Wraps a LazyListScope and delegates every member, but counts the items added through item and
 * items. When rendering, it places PageNativeAd in a Column beneath whichever counted item has the
 * highest index. Sticky headers and other delegated calls are not counted.
 */
package app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/** Forwards to [target] and shows [PageNativeAd] under the last item added through this scope. */
class NativeListScope(private val target: LazyListScope) : LazyListScope by target {
    /**
     * Never reset, so it accumulates across all item and items calls on this instance.
     */
    private var itemCount = 0

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        val index = itemCount++
        target.item(key = key, contentType = contentType) {
            // itemCount is read at composition, after all items are registered, so only the final
            // item matches. For example, item() then items(3) gives a count of 4, and relative
            // index 2 of the batch gets the ad.
            if (index == this@NativeListScope.itemCount - 1) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    content()
                    PageNativeAd()
                }
            } else {
                content()
            }
        }
    }

    override fun items(
        count: Int,
        key: ((Int) -> Any)?,
        contentType: (Int) -> Any?,
        itemContent: @Composable LazyItemScope.(Int) -> Unit,
    ) {
        // Absolute index of relative index 0.
        val first = itemCount
        itemCount += count
        target.items(
            count = count,
            key = key,
            contentType = contentType,
        ) { relative ->
            if (first + relative == this@NativeListScope.itemCount - 1) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    itemContent(relative)
                    PageNativeAd()
                }
            } else {
                itemContent(relative)
            }
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    override fun stickyHeader(
        key: Any?,
        contentType: Any?,
        content: @Composable LazyItemScope.() -> Unit,
    ) {
        target.stickyHeader(key = key, contentType = contentType, content = content)
    }
}
