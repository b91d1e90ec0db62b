/*
 * Holds a composable lazy-list item that renders an EmptyState placeholder with a title and
 * description.
 */
package app.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState

internal object ReadingScreenComposables {
    @Suppress("unused")
    val empty_item_lambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState("暂时没有知识", description = "试试其他分类")
    }
}
