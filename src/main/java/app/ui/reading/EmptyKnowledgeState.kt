/*
 * The reading list's empty state: the reading icon over a line saying there is nothing to read yet.
 */
package app.ui.reading

import androidx.compose.runtime.Composable
import app.ui.components.AppIcons
import app.ui.components.EmptyState

@Composable
internal fun EmptyKnowledgeState() {
    EmptyState(title = "暂无阅读内容", icon = AppIcons.Reading)
}
