/*
 * The task search: a nav bar over the search column (TaskSearchColumnContent), whose states live
 * here, and the load that fills them from the task list by text and type, page by page.
 */
package app.ui.task

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.model.CouponCategory
import app.model.TaskItem
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun settingsDistribution(
    taskClient: TaskClient,
    onBack: () -> Unit,
    onRouteSelect: (String) -> Unit,
    onRouteSearch: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val categoryQuery = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val categories = remember { mutableStateOf(emptyList<CouponCategory>()) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val hasPendingLoad = remember { mutableStateOf(false) }
    val taskRunning = remember { mutableStateOf(false) }
    val titleText = remember { mutableStateOf<String?>(null) }
    val taskItems = remember { mutableStateOf(emptyList<TaskItem>()) }
    val showLoading = remember { mutableStateOf(false) }
    val pageCount = remember { mutableStateOf(0) }
    // The first page of every type loads on entry, which also brings the types to choose from.
    LaunchedEffect(Unit) {
        loadTaskList(scope, categoryQuery, loading, searchQuery, categories, selectedCategory, hasPendingLoad, taskRunning, titleText, taskItems, showLoading, taskClient, pageCount)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        AppNavBar(title = "搜索任务", onBack = onBack)
        ScrollColumn(modifier = Modifier.weight(1f).padding(horizontal = AppTheme.spacing.pageStart)) {
            TaskSearchColumnContent(
                scope, taskClient, searchQuery, categoryQuery, loading, categories, selectedCategory, hasPendingLoad,
                taskRunning, titleText, taskItems, showLoading, pageCount, onRouteSelect,
            ).content()
        }
    }
}

/**
 * Loads page [index] of the tasks matching the query and the selected type: page 1 replaces the
 * list, a later page is added to it. A search takes the typed text as the query. Ignored while a
 * load runs.
 */
internal fun loadTaskList(
    scope: CoroutineScope,
    query: MutableState<String?>,
    loading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    categories: MutableState<List<CouponCategory>>,
    selectedCategory: MutableState<String?>,
    hasPendingLoad: MutableState<Boolean>,
    taskRunning: MutableState<Boolean>,
    titleText: MutableState<String?>,
    taskItems: MutableState<List<TaskItem>>,
    showLoading: MutableState<Boolean>,
    api: TaskClient,
    pageCount: MutableState<Int>,
    fromSearch: Boolean = false,
    index: Int = 1,
) {
    if (taskRunning.value) return
    if (fromSearch) query.value = searchQuery.value.trim().ifEmpty { null }
    taskRunning.value = true
    loading.value = true
    // A first page shows the placeholder, a later one the footer's loading line.
    hasPendingLoad.value = index == 1
    showLoading.value = index > 1
    titleText.value = null
    scope.launch {
        when (val result = api.listTasks(page = index, q = query.value, taskType = selectedCategory.value)) {
            is LoadResult.Success -> {
                val page = result.value
                taskItems.value = if (index == 1) page.items else (taskItems.value + page.items).distinctBy { it.id }
                if (page.filters.isNotEmpty()) categories.value = page.filters
                pageCount.value = page.page
            }
            is LoadResult.Failure -> titleText.value = ErrorMessages.format(result.error)
        }
        loading.value = false
        hasPendingLoad.value = false
        showLoading.value = false
        taskRunning.value = false
    }
}
