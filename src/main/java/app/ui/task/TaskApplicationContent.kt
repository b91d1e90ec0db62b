/*
 * Shows a task signup screen with the title, notices, an optional enrollment form bound to the
 * caller's draft string, a consent checkbox and a submit button. Consent and per-field errors are
 * local state, reset when the task id or version changes. On submit, each enrollment field is run
 * through buildSubmission on its own so a failure maps to that field's code. Only when no field
 * fails is the whole form built into a JSONArray and passed to onSubmit.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.api.TaskClient
import org.json.JSONArray
import app.model.TaskItem
import app.theme.AppDimens
import app.ui.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn
import app.ui.components.AppText
import app.ui.components.CheckboxField
import app.ui.components.NoticeBar

/** Signup form with a consent checkbox and a submit button for a task. */
@Composable
fun TaskApplicationContent(
    task: TaskItem,
    draft: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    onBack: () -> Unit,
    onSubmit: (JSONArray) -> Unit,
    client: TaskClient? = null
) {
    // Keying on task.id and versionId resets consent whenever a different task or form version is
    // shown.
    val agreed = remember(task.id, task.versionId) { mutableStateOf(false) }
    val errors = remember(task.id, task.versionId) { mutableStateOf<Map<String, String>>(emptyMap()) }

    fun submit() {
        // Only an IllegalArgumentException becomes a field error, using its message or a fixed
        // fallback text when the message is null. Any other exception propagates out of submit.
        errors.value = task.enrollmentForm.mapNotNull { field ->
            try {
                buildSubmission(listOf(field), draft)
                null
            } catch (error: IllegalArgumentException) {
                field.code to (error.message ?: "请检查此项资料")
            }
        }.toMap()
        if (errors.value.isNotEmpty()) return
        // The whole form is built a second time here, over all fields together, to produce the
        // payload.
        onSubmit(buildSubmission(task.enrollmentForm, draft))
    }

    Column(
        modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppNavBar("报名资料", subtitle = null, onBack = onBack, testTag = "task-application-content.task-application-content.header", actionHandlers = emptyMap()) {}
        ScrollColumn(
            Modifier.padding(start = AppTheme.spacing.start, end = AppTheme.spacing.end)
        ) {
            AppText(task.title, color = AppTheme.colors.text, style = AppTheme.typography.title)
            Spacer(Modifier.height(AppDimens.gap))
            // A blank signupRequirements falls back to a fixed default notice.
            NoticeBar(task.signupRequirements.ifBlank { "需微信登录" })
            Spacer(Modifier.height(AppDimens.gap))
            NoticeBar("提交后等待报名资格审核，通过后可领取开放批次。")
            Spacer(Modifier.height(AppDimens.gap))

            if (task.enrollmentForm.isNotEmpty()) {
                // The form is shown only when fields exist. With no fields, submit finds no errors
                // and sends buildSubmission of an empty list.
                TaskEnrollmentForm(
                    fields = task.enrollmentForm,
                    draft = draft,
                    onChange = { raw -> onChange(raw); errors.value = emptyMap() },
                    enabled = !busy,
                    errors = errors.value,
                    taskClient = client,
                    taskId = task.id,
                    agreed = agreed.value,
                    versionId = task.versionId
                )
                Spacer(Modifier.height(AppDimens.gap))
            }

            CheckboxField(
                checked = agreed.value,
                onCheckedChange = { agreed.value = it },
                label = "我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。",
                enabled = !busy
            )

            Spacer(Modifier.height(AppDimens.gap))
            // The button stays disabled until consent is checked and nothing is busy, so submit
            // never runs without consent.
            ActionButton(
                text = if (busy) "提交中…" else "提交报名",
                enabled = !busy && agreed.value,
                loading = busy,
                onClick = ::submit
            )
        }
    }
}
