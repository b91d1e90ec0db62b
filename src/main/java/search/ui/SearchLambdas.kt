/*
 * Holds fixed composable item bodies for the search screen's lazy list, each typed as a
 * LazyItemScope extension so it can be passed straight in as an item's content.
 */
package search.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import components.AppImage
import components.EmptyState
import app.ui.components.ImageSource

/** 搜索页列表中使用的可组合 lambda。 */
object SearchLambdas {
    val searchHintLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "输入关键词开始搜索",
            description = "发现感兴趣的内容。"
        )
    }
    val readingLambda: @Composable LazyItemScope.() -> Unit = {
        AppImage(
            source = ImageSource.Reading
        )
    }
    /**
     * Its text reports that nothing matched, unlike the hint above, which asks for a keyword.
     */
    val noResultsLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "没有找到相关内容",
            description = "试试其他关键词。"
        )
    }
}
