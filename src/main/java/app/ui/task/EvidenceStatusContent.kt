/*
 * Draws the status block for a task whose evidence was sent back for more material. It shows a
 * warning title, the review comment and the supplement deadline, then a returned-at line when one
 * is known. Colours and text styles all come from AppTheme, and dates are formatted by
 * DateFormatter.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import app.format.DateFormatter
import app.model.Submission
import app.model.TaskProgress
import app.theme.AppTheme
import app.ui.components.AppText

internal class EvidenceStatusContent(
    private val reviewComment: String,
    private val progress: TaskProgress,
    private val submission: Submission?,
) {
    @Composable
    fun renderContent(appCard: ColumnScope) {
        AppText("请补充执行材料", style = AppTheme.typography().title(), color = AppTheme.colors().warning())
        AppText("审核意见：$reviewComment", style = AppTheme.typography().body(), color = AppTheme.colors().textPrimary())
        val deadlineStyle: TextStyle = AppTheme.typography().caption()
        AppText(
            "补充截止 ${DateFormatter.formatDateTime(progress.submitDeadline)}",
            style = deadlineStyle,
            color = AppTheme.colors().danger(),
        )
        // This line appears only when a submission exists and it has a returned-at time. If either
        // is null, nothing is drawn after the deadline.
        submission?.returnedAt?.let { rollbackAt ->
            AppText(
                "退回于 ${DateFormatter.formatDateTime(rollbackAt)} · 原提交版本保留",
                style = AppTheme.typography().caption(),
                color = AppTheme.colors().textTertiary(),
            )
        }
    }
}
