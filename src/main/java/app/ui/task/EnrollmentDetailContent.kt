/*
 * Lays out the body of an enrollment detail view inside a column, in a fixed order: execution
 * summary, any load error with retry, the record's field values, its note, caller-supplied extra
 * content, execution actions, a link to the task requirements, an abandon option and finally the
 * receipts. Which actions appear depends on whether task progress and a client were supplied, and
 * on the deadline check against the passed-in time. Abandoning only sets the shared dismissed
 * flag, and the caller decides what that flag shows.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.model.EnrollmentRecord
import app.model.TaskProgress
import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.ButtonVariant
import app.ui.components.DividerHelper
import app.ui.components.FamilyConfig
import app.ui.components.HeroComponents
import app.ui.components.TextActionButton
import app.theme.AppDimens

internal class EnrollmentDetailContent(
    private val record: EnrollmentRecord,
    private val state: EnrollmentDetailState,
    private val extraContent: @Composable () -> Unit,
    private val progress: TaskProgress?,
    private val client: TaskClient?,
    private val onViewRequirements: () -> Unit,
    private val now: Long,
    private val onRetry: () -> Unit,
    private val dismissed: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        TaskExecutionSummary(record = record)
        state.error?.let { HeroComponents.NoticeBar(message = it, actionLabel = "重试", onAction = onRetry) }
        // Fields with no value under their code show a placeholder instead of being skipped.
        record.fields.forEach { field ->
            AppButton.infoRow(title = field.title, value = record.values[field.code] ?: "未填写")
        }
        record.note?.takeIf { it.isNotBlank() }?.let {
            HeroComponents.NoticeBar(message = it)
        }
        extraContent()
        // Execution actions need both progress and a client; the requirements link below covers
        // every other case, including progress that cannot be submitted.
        if (progress != null && client != null) {
            taskExecutionActions(record.id, client, onRetry, progress)
        }
        if (progress == null || !progress.canSubmit || client == null) {
            TextActionButton.show("查看任务要求", icon = AppIcons.description(), onClick = onViewRequirements, tag = "enrollments-screen.enrollment-detail-screen.item")
        }
        if (isDeadlinePending(record, now)) {
            ActionButton("放弃执行", onClick = { dismissed.value = true }, variant = ButtonVariant.Text)
        }
        record.receipts.takeIf { it.isNotEmpty() }?.let { receipts ->
            AppButton.sectionTitle("回执")
            AppButton.card(style = FamilyConfig.Flat, tag = "enrollments-screen.enrollment-detail-screen.card-2") {
                receipts.forEachIndexed { index, receipt ->
                    receiptRowEntry(receipt)
                    // Spacing and a divider go only between receipts, not after the last one.
                    if (index != receipts.lastIndex) {
                        Spacer(Modifier.height(AppDimens.sectionGap()))
                        DividerHelper.divider()
                        Spacer(Modifier.height(AppDimens.sectionGap()))
                    }
                }
            }
        }
    }
}
