/*
 * The task detail's two overlays as its screen calls them: the enrolment form (TaskApplicationContent,
 * its answers handed on as the JSON text of the answer list) and the batch sheet, which lists the
 * task's batches as radio cards, claims the picked one, opens its execution or, for a batch of
 * another version, reloads the detail for that batch (with the form when it needs an enrolment).
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.api.TaskClient
import app.model.TaskItem
import app.net.ErrorMessages
import app.startup.LoadResult
import app.task.TaskItemContent
import app.task.optNonBlankString
import app.ui.components.ActionButton
import app.ui.components.AppLoadingBlock
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.LocalAppMessage
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes every argument through to TaskApplicationContent except the enrol callback, which is
 * wrapped so the caller receives the answers as their toString() text instead of the answers value
 * itself.
 */
@Composable
fun EnrollmentForm(
    task: TaskItem,
    draft: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    onBack: () -> Unit,
    onEnroll: (String) -> Unit,
    client: TaskClient?,
) = TaskApplicationContent(task, draft, onChange, busy, onBack, { answers -> onEnroll(answers.toString()) }, client)

/**
 * Compared exactly and case-sensitively with each batch's execution_status. The first batch in
 * list order with one of these statuses supplies the running execution id given to the cards.
 */
private val ACTIVE_EXECUTION = setOf("IN_PROGRESS", "SUBMITTED", "RETURNED")

/**
 * Loads the batches in a keyed effect and shows one of five states under the title. It then
 * derives the primary button's label and action from the picked batch. detailLoads is read only as
 * an effect key, so a caller that bumps it forces a reload.
 */
@Composable
fun TaskExecutionSheet(
    task: TaskItem,
    client: TaskClient,
    onOpenEnrollments: () -> Unit,
    onOpenExecution: (String) -> Unit,
    onSelectIssue: (String, Boolean) -> Unit,
    detailLoads: Int,
    onLogin: () -> Unit,
) {
    val colors = AppTheme.colors
    val notify = LocalAppMessage.current
    val scope = rememberCoroutineScope()
    // Keyed on task.id, so opening another task drops the old pick. The picked batch is found
    // below by comparing this id with each batch's id.
    val selectedId = remember(task.id) { mutableStateOf<String?>(null) }
    // Not keyed on the task and handed to claimTaskLambda. As an effect key, any change to it
    // re-runs the batch load.
    val failedClaims = remember { mutableIntStateOf(0) }
    val claiming = remember { mutableStateOf(false) }
    // Null means not loaded yet and is reset when task.id changes. The error and loginNeeded
    // values below are not keyed, so they carry over until the next load result.
    var issues by remember(task.id) { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loginNeeded by remember { mutableStateOf(false) }
    // The batches are read again after each load of the detail and after each failed claim.
    LaunchedEffect(task.id, detailLoads, failedClaims.intValue) {
        when (val result = client.listIssues(task.id)) {
            is LoadResult.Success -> {
                // A success with no array is treated as an empty one, which shows the
                // no-open-batches text instead of the loading block.
                val array = result.value ?: JSONArray()
                issues = List(array.length()) { array.getJSONObject(it) }
                error = null
                loginNeeded = false
            }
            is LoadResult.Failure -> {
                // Only code 20012 turns the login button on. Any other failure clears that flag
                // but leaves issues untouched, so an already loaded list stays on screen.
                loginNeeded = result.error.code == 20012
                error = ErrorMessages.format(result.error)
            }
        }
    }
    AppText("选择任务批次", color = colors.textPrimary, style = AppTheme.typography.titleLarge)
    val list = issues
    // The order matters: the login state wins over everything, and the error shows only while
    // nothing has loaded. For example, a failed reload after a good one keeps the old cards and
    // hides the error.
    when {
        loginNeeded -> ActionButton("登录后报名", onLogin, Modifier.fillMaxWidth())
        list == null && error != null -> AppText(error.orEmpty(), color = colors.error)
        list == null -> AppLoadingBlock()
        list.isEmpty() -> AppText("暂无开放批次", color = colors.textSecondary)
        else -> {
            // While one of my executions runs, only its batch can be picked.
            val running = list.firstOrNull { it.optString("execution_status") in ACTIVE_EXECUTION }?.optNonBlankString("execution_id")
            // Cards are enabled only while no claim runs. The returned card function is then
            // called once per index inside the lazy list.
            val card = TaskItemContent(list, !claiming.value, running, task, colors, selectedId)
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                items(list.size) { index -> card(this, index) }
            }
        }
    }
    val picked = list?.firstOrNull { it.optString("id") == selectedId.value }
    val executionId = picked?.optNonBlankString("execution_id")
    val needsEnrolment = picked?.optString("claim_state") == "qualification_required"
    // True only when the batch has a non-blank version_id that differs from the task's. A missing
    // or blank version_id counts as the same version.
    val otherVersion = picked?.optNonBlankString("version_id")?.let { it != task.versionId } == true
    ActionButton(
        text = when {
            // Labels follow the click handler's precedence: an existing execution beats an
            // enrolment need, which beats another version. So a batch with both an execution_id
            // and the qualification state is opened, not enrolled.
            executionId != null -> "查看执行"
            needsEnrolment -> "报名该批次"
            otherVersion -> "查看该批次要求"
            else -> "领取批次"
        },
        onClick = {
            val issueId = picked?.optString("id")
            when {
                issueId == null -> Unit
                executionId != null -> onOpenExecution(executionId)
                // The flag tells the caller whether the reloaded detail needs the enrolment form.
                // A batch of another version that needs no enrolment passes false.
                needsEnrolment || otherVersion -> onSelectIssue(issueId, needsEnrolment)
                else -> {
                    // Set before launching so the cards and this button disable at once. Nothing
                    // in this sheet clears it, so the button keeps loading until claimTaskLambda
                    // changes it.
                    claiming.value = true
                    // On the main thread, where the claimed execution is opened (navigation).
                    scope.launch(Dispatchers.Main) {
                        claimTaskLambda(client, issueId, notify, onOpenExecution, { notify.show("已领取过该批次") }, failedClaims, claiming)
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = picked != null && !claiming.value,
        loading = claiming.value,
    )
    ActionButton("查看我的任务", onOpenEnrollments, Modifier.fillMaxWidth(), variant = ButtonVariant.Outline)
}
