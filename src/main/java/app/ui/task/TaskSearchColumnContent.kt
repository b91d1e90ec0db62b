/*
 * Renders a task search column from state handed in by its owner: a keyword form, an optional
 * category filter, an error line, a loading block or empty state, task cards and a pagination
 * footer. Submitting the form, picking a category and asking for more each call loadTaskList with
 * the same states, differing only in fromSearch or index. Apart from searchQuery and
 * selectedCategory, which its callbacks write, content() only reads these states, so changes made
 * to them by the loader show up on recomposition.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.model.CouponCategory
import app.model.TaskItem
import app.theme.AppDimens
import app.ui.components.AppLoadingBlock
import app.ui.components.AppSearchForm
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.components.FilterRow
import app.ui.components.PaginationFooter
import app.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the owner's MutableState instances themselves, so writes from its callbacks reach the
 * owner directly; scope is only passed through to loadTaskList.
 */
internal class TaskSearchColumnContent(
    private val scope: CoroutineScope,
    private val api: TaskClient,
    private val searchQuery: MutableState<String>,
    private val categoryQuery: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val categories: MutableState<List<CouponCategory>>,
    private val selectedCategory: MutableState<String?>,
    private val hasPendingLoad: MutableState<Boolean>,
    private val taskRunning: MutableState<Boolean>,
    private val titleText: MutableState<String?>,
    private val taskItems: MutableState<List<TaskItem>>,
    private val showLoading: MutableState<Boolean>,
    private val pageCount: MutableState<Int>,
    private val onTaskClick: (String) -> Unit,
) {
    @Composable
    fun content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        ) {
            // Typing only updates searchQuery; no request runs until onSubmit, the only caller
            // here passing fromSearch = true.
            AppSearchForm(
                keyword = searchQuery.value,
                placeholder = "输入任务名称",
                onKeywordChange = { searchQuery.value = it },
                onSubmit = {
                    loadTaskList(
                        scope = scope,
                        query = categoryQuery,
                        loading = loading,
                        searchQuery = searchQuery,
                        categories = categories,
                        selectedCategory = selectedCategory,
                        hasPendingLoad = hasPendingLoad,
                        taskRunning = taskRunning,
                        titleText = titleText,
                        taskItems = taskItems,
                        showLoading = showLoading,
                        api = api,
                        pageCount = pageCount,
                        fromSearch = true,
                    )
                },
            )
            // The filter row stays hidden until at least one category is known.
            if (categories.value.isNotEmpty()) {
                // Position 0 is the fixed leading entry, so category positions shift by one both
                // ways. Example: with categories [a, b] and b selected, indexOfFirst gives 1 and
                // the row selects 2. A null or unknown id gives -1 + 1 = 0. Choosing 0 makes
                // getOrNull(-1) return null, which clears the filter before reloading.
                FilterRow(
                    options = listOf("全部") + categories.value.map(CouponCategory::name),
                    selectedIndex = categories.value.indexOfFirst { it.id == selectedCategory.value } + 1,
                    onSelect = { index ->
                        selectedCategory.value = categories.value.getOrNull(index - 1)?.id
                        loadTaskList(
                            scope = scope,
                            query = categoryQuery,
                            loading = loading,
                            searchQuery = searchQuery,
                            categories = categories,
                            selectedCategory = selectedCategory,
                            hasPendingLoad = hasPendingLoad,
                            taskRunning = taskRunning,
                            titleText = titleText,
                            taskItems = taskItems,
                            showLoading = showLoading,
                            api = api,
                            pageCount = pageCount,
                        )
                    },
                )
            }
            // A non-null titleText is shown in the error colour and is also given to the footer as
            // its errorMessage.
            titleText.value?.let {
                AppText(text = it, color = AppTheme.colors.error, style = AppTheme.typography.body)
            }
            // Appears only for a pending load with nothing listed yet and taskRunning false; once
            // items exist, progress is left to the footer.
            if (hasPendingLoad.value && taskItems.value.isEmpty() && !taskRunning.value) {
                AppLoadingBlock()
            }
            taskItems.value.forEach { item ->
                TaskCard(
                    task = item,
                    onClick = { onTaskClick(item.id) },
                )
            }
            // Needs no pending load, no items and no error, so it never shows together with the
            // loading block above.
            if (!hasPendingLoad.value && taskItems.value.isEmpty() && titleText.value == null) {
                EmptyState(title = "暂无符合条件的任务", description = "试试其他关键词或业务分类")
            }
            // The footer shows once there are items, a load in progress or an error. Example: with
            // pageCount 2, 40 items give hasMore true, 35 give false. onLoadMore asks for
            // pageCount + 1, or page 1 when the list is empty, so a failed first load retries from
            // the start.
            if (taskItems.value.isNotEmpty() || showLoading.value || titleText.value != null) {
                // More pages remain while every loaded page came back full (the client's page
                // size is 20).
                PaginationFooter(
                    hasMore = taskItems.value.size >= pageCount.value * 20,
                    isLoading = showLoading.value,
                    errorMessage = titleText.value,
                    requestKey = pageCount.value,
                    onLoadMore = {
                        loadTaskList(
                            scope = scope,
                            query = categoryQuery,
                            loading = loading,
                            searchQuery = searchQuery,
                            categories = categories,
                            selectedCategory = selectedCategory,
                            hasPendingLoad = hasPendingLoad,
                            taskRunning = taskRunning,
                            titleText = titleText,
                            taskItems = taskItems,
                            showLoading = showLoading,
                            api = api,
                            pageCount = pageCount,
                            index = if (taskItems.value.isEmpty()) 1 else pageCount.value + 1,
                        )
                    },
                )
            }
        }
    }
}
