/*
 * Holds a composable lambda and draws it whenever a card asks for its slot content.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 卡片插槽内容。 */
internal class AppCardContentSlot(private val content: @Composable () -> Unit) {
    @Composable
    fun renderContent(appCard: ColumnScope) {
        content()
    }
}
