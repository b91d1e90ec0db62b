/*
 * Builds the filter chip row, with a leading "全部" chip ahead of one chip per filter label, and
 * maps chip indices back to filter keys.
 */
package app.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.ChipComponents

/** 任务过滤器行 — 「全部」+ 各筛选项。 */
private class TaskFilterRow(
    private val state: TaskListState,
    private val onSelect: (String?) -> Unit
) {
    @Composable
    fun renderFilterRow(scope: LazyItemScope) {
        val chipLabels = listOf("全部") + state.filters.map { it.label }
        // Positions are shifted by one for the leading chip; if selectedKey matches no filter,
        // indexOfFirst gives -1 and the selection becomes 0, the "全部" chip.
        ChipComponents.FilterRow(
            items = chipLabels,
            selectedIndex = state.filters.indexOfFirst { it.key == state.selectedKey } + 1,
            onSelect = { index -> selectAtIndex(onSelect, state, index) }
        )
    }

    companion object {
        /**
         * Reverses that shift: index 0 looks up position -1, getOrNull yields null and
         * onSelect(null) is sent; index 2 sends the key of filters[1].
         */
        private fun selectAtIndex(onSelect: (String?) -> Unit, state: TaskListState, index: Int) {
            onSelect(state.filters.getOrNull(index - 1)?.key)
        }
    }
}
