package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.model.CategoryItem
import app.model.TaskItem
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppImage
import app.ui.components.AppSearchForm
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.DividerHelper
import app.ui.components.ImageSource
import app.ui.components.PagingFooter
import kotlinx.coroutines.CoroutineScope

internal class TaskSearchColumnContent(
    private val scope: CoroutineScope,
    private val api: TaskClient,
    private val searchQuery: MutableState<String>,
    private val categoryQuery: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val categories: MutableState<List<CategoryItem>>,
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
        // Search, category row, status, cards and footer share one column with fixed spacing.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        ) {
            AppSearchForm(
                value = searchQuery.value,
                placeholder = "输入任务名称",
                onChange = { searchQuery.value = it },
                onSearch = {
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
                enabled = !hasPendingLoad.value,
            )
            if (categories.value.isNotEmpty()) {
                AppTag.SelectableRow(
                    items = listOf("全部") + categories.value.map(CategoryItem::name),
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
            // A non-null titleText is shown in the error colour and also hides the empty state.
            titleText.value?.let {
                AppText.Text(text = it, color = AppTheme.colors.error, style = AppTheme.typography.body)
            }
            // The placeholder needs a pending load, no items, and taskRunning false. It can show
            // together with the error title.
            if (hasPendingLoad.value && taskItems.value.isEmpty() && !taskRunning.value) {
                AppImage.Placeholder(source = ImageSource.Task)
            }
            taskItems.value.forEach { item ->
                TaskCard(
                    item = item,
                    onClick = { onTaskClick(item.id) },
                )
            }
            // The empty state needs no pending load, no items and no error title. It never shows
            // at the same time as the placeholder, because the two checks need opposite
            // hasPendingLoad values.
            if (!hasPendingLoad.value && taskItems.value.isEmpty() && titleText.value == null) {
                DividerHelper.EmptyState(text = "暂无符合条件的任务", description = "试试其他关键词或业务分类")
            }
            // The footer is hidden only when there are no items, no loading indicator and no error
            // title.
            if (taskItems.value.isNotEmpty() || showLoading.value || titleText.value != null) {
                PagingFooter.Footer(
                    loading = showLoading.value,
                    refreshing = hasPendingLoad.value,
                    title = titleText.value,
                    itemCount = pageCount.value,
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
