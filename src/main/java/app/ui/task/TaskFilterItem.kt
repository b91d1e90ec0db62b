/*
 * Renders task-type filter chips behind a leading "all" chip, translating between chip indexes and
 * task-type keys.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.ui.components.AppTag

internal class TaskFilterItem(
    private val state: TaskListState,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    fun LazyItemScope.renderFilters() {
        val labels = listOf("全部") + state.taskTypes.map { it.label }
        // An unmatched selectedType gives indexOfFirst -1, so chip 0 is selected; choosing chip 0
        // reports null through getOrNull(-1).
        AppTag.chips(
            labels = labels,
            // Index 0 is the "all" chip, so task types are shifted by one
            selectedIndex = state.taskTypes.indexOfFirst { it.key == state.selectedType } + 1,
            onSelect = remember(onSelect, state) { { idx -> onSelect(state.taskTypes.getOrNull(idx - 1)?.key) } },
        )
    }
}
