/*
 * My enrolment applications (task-work): the enrolments of the signed-in user page by page, each
 * drawn by TaskWorkContent with its answers; a private answer is revealed with a typed reason.
 * From a record the user opens its task, and from the header the execution records.
 */
package screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.AppViewHeader
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.EmptyState
import app.ui.components.ScrollColumn
import app.ui.task.TaskWorkContent
import app.ui.theme.AppTheme
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lists the signed-in user's enrolments, with paging kept in remembered state. page is the last
 * page the server answered, 0 before any, and hasMore is that answer's flag. The reason, answers,
 * loading and message holders are passed to each record's TaskWorkContent, so a record's own
 * actions share the same loading and message slots.
 */
@Composable
fun viewWork(
    taskClient: TaskClient,
    onBack: () -> Unit,
    onEnrollClick: () -> Unit,
    onRouteSelect: (String) -> Unit,
) {
    val records = remember { mutableStateListOf<JSONObject>() }
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val reasonState = remember { mutableStateOf("") }
    val answers = remember { mutableStateMapOf<String, String>() }
    val loadingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Each load asks for the page after the last one answered and appends it.
    val loadNext: () -> Unit = {
        loadingState.value = true
        scope.launch {
            // The request is page plus one, so the first load asks for page 1 and a load after
            // page 3 asks for page 4. A failure only sets the message and keeps page and hasMore,
            // so the next tap asks for the same page again.
            when (val result = taskClient.listEnrollments(page.value + 1)) {
                is LoadResult.Success -> {
                    records.addAll(result.value.items)
                    // The page comes from the answer rather than being counted up here, so the
                    // next request follows the page the server reports.
                    page.value = result.value.page
                    hasMore.value = result.value.hasMorePages
                }
                is LoadResult.Failure -> messageState.value = ErrorMessages.format(result.error)
            }
            // Cleared after either outcome, which enables the load-more button again.
            loadingState.value = false
        }
    }
    // Loads only while no page has been answered yet. A recomposition or a new effect run after
    // the first page arrives therefore does not append that page again.
    LaunchedEffect(taskClient) { if (page.value == 0) loadNext() }

    Column(Modifier.fillMaxSize()) {
        AppViewHeader(title = "我的报名", onBack = onBack, testTag = "task-work-screens.header")
        ScrollColumn(
            modifier = Modifier.weight(1f).padding(AppTheme.dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
        ) {
            if (messageState.value.isNotBlank()) AppText(messageState.value, color = AppTheme.colors.danger)
            // Shown only when no load is running, so the list stays blank during the first load.
            // After a failed first load, both the message and this empty state show.
            if (records.isEmpty() && !loadingState.value) {
                EmptyState(message = "还没有报名记录", actionLabel = "查看参与记录", onAction = onEnrollClick)
            }
            records.forEach { record ->
                AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                    TaskWorkContent(record, reasonState, answers, scope, taskClient, loadingState, messageState, onRouteSelect)
                }
            }
            if (hasMore.value) {
                ActionButton("加载更多", loadNext, variant = ButtonVariant.Text, size = ButtonSize.Sm, enabled = !loadingState.value)
            }
            if (records.isNotEmpty()) {
                ActionButton("查看参与记录", onEnrollClick, variant = ButtonVariant.Outline, size = ButtonSize.Sm)
            }
        }
    }
}
