/*
 * Renders three Compose views of a task's execution: an entry step with open and copy actions for
 * the task link, a summary card for one enrollment, and a numbered instruction preview for a task
 * item. They share no state. Each reads only its parameters and composition locals, and reports
 * user intent through callbacks, leaving navigation to the caller. Most labels are chosen by
 * comparing status, reward and acceptance-mode strings against fixed literals, so an unlisted
 * value falls through to a default branch.
 */
package app.ui.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.model.EnrollmentDetail
import app.model.TaskItem
import app.model.TaskProgress
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppColor
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.CurrencyFormatter
import app.ui.components.DividerHelper
import app.ui.components.InfoRow
import app.ui.components.LocalNavigationStatus
import app.ui.components.NoticeBar
import app.util.AppInfo
import app.util.DateFormatter

@Composable
fun TaskExecutionEntry(
    progress: TaskProgress,
    onOpenLanding: (String) -> Unit,
    onRequirements: () -> Unit
) {
    // Both locals are read here in composable scope because `CompositionLocal.current` cannot be
    // read inside the non-composable click lambda that uses them.
    val context = LocalContext.current
    val message = LocalNavigationStatus.current
    TaskStepHeading(1, progress.interactionLabel)
    // Only acceptance mode "PROVIDER" picks the view-result wording; a null task definition or any
    // other mode picks the submit-material wording.
    AppText(
        "按本次领取要求完成操作，然后返回这里${if (progress.taskDefinition?.acceptanceMode == "PROVIDER") "查看核验结果" else "提交资料"}。",
        color = AppTheme.colors.textSecondary, style = AppTheme.typography.body
    )
    // The link row appears only for a non-null, non-blank URL, so an empty or whitespace URL
    // leaves just the requirements button.
    progress.executionUrl?.takeIf(String::isNotBlank)?.let { link ->
        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppDimens.gap()),
            verticalAlignment = Alignment.Top
        ) {
            // Giving both buttons weight 1f splits the row width evenly between them.
            AppButton("打开链接", { onOpenLanding(link) }, Modifier.weight(1f))
            AppButton("复制链接", {
                // The clipboard service is fetched at click time. The copied text is labelled, and
                // the user is then told through the navigation status message.
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "任务链接",
                        link
                    )
                )
                message.show("任务链接已复制")
            }, Modifier.weight(1f), ButtonVariant.Ghost)
        }
    }
    ActionButton(
        "查看任务要求", onRequirements, variant = ButtonVariant.Text,
        size = ButtonSize.Sm
    )
}

@Composable
fun TaskExecutionSummary(detail: EnrollmentDetail) {
    val progress = detail.progress
    // This is true only when the reward status is exactly "PAID". Null progress yields false, and
    // the flag then switches several labels below.
    val completed = progress?.rewardStatus == "PAID"
    AppCard(
        testTag = "enrollments-screen.enrollment-detail-screen.card",
        verticalArrangement = Arrangement.spacedBy(AppDimens.cardGap())
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppDimens.gap())
        ) {
            // A missing or blank type name falls back to a generic label. Only "MANUAL" reads as
            // manual acceptance; any other mode, including null, reads as third-party.
            AppText(text = "${(progress?.taskDefinition?.taskTypeName?.takeIf(String::isNotBlank) ?: "任务")} · ${if (detail.acceptanceMode == "MANUAL") "人工验收" else "三方验收"}", modifier = Modifier.weight(1f), color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
            // The tag text prefers the progress status text, while its tone comes from the detail
            // status. Unlisted statuses such as "IN_PROGRESS" or "RETURNED" get the Brand tone.
            AppTag(
                text = progress?.statusText ?: detail.defaultStatusText,
                tone = when (detail.status) {
                    "APPROVED" -> AppColor.Success
                    "CANCELED", "ABANDONED", "EXPIRED" -> AppColor.Muted
                    "REJECTED", "ENROLLMENT_REJECTED" -> AppColor.Danger
                    else -> AppColor.Brand
                },
                testTag = "enrollments-screen.enrollment-detail-screen.tag"
            )
        }
        AppText(text = detail.title, color = AppTheme.colors.accent, style = AppTheme.typography.title)
        // Branches are checked top-down and the first match wins. The review message therefore
        // only shows for statuses other than RETURNED, SUBMITTED and APPROVED; for example,
        // IN_PROGRESS with review required shows the review text.
        val summary = when {
            detail.status == "RETURNED" -> "请按审核意见修改后重新提交"
            detail.status == "SUBMITTED" -> "资料已提交，请等待验收"
            detail.status == "APPROVED" && completed -> "任务验收已通过，奖励已到账"
            detail.status == "APPROVED" -> "任务验收已通过，奖励以实际到账为准"
            progress?.isReviewRequired == true -> "正在等待平台异常复核"
            detail.status == "IN_PROGRESS" -> if (detail.acceptanceMode == "MANUAL") "按步骤完成后回传资料" else "完成后由供应商回传执行结果"
            else -> "本次执行记录与已提交成果保留"
        }
        AppText(summary, color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        DividerHelper.divider()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.cardGap()),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppDimens.tightGap())) {
                // The label switches to a supplement deadline for returned enrollments. The date
                // prefers the progress deadline over the detail's deadline text.
                AppText(if (detail.status == "RETURNED") "补充截止" else "执行截止", color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
                AppText(DateFormatter.format(progress?.submitDeadline ?: detail.deadlineText), color = AppTheme.colors.accent, style = AppTheme.typography.label)
            }
            Column(verticalArrangement = Arrangement.spacedBy(AppDimens.tightGap()), horizontalAlignment = Alignment.End) {
                AppText(if (completed) "实际到账" else "任务奖励", color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
                // Paid rewards show the credited amount, otherwise the offered reward
                val rewardAmount = progress?.rewardedAmount ?: detail.rewardMaxAmount ?: 0
                // `rewardAmount` only feeds the completed branch, where `rewardedAmount` is tried
                // first, then `rewardMaxAmount`, then 0. Unpaid rewards format `rewardAmount` with
                // the currency instead.
                AppText(if (completed) "${CurrencyFormatter.formatAmount(rewardAmount)} ${AppInfo.name}" else CurrencyFormatter.formatReward(detail.rewardAmount, detail.currency) + " ${AppInfo.name}", color = AppTheme.colors.textMuted, style = AppTheme.typography.subtitle)
            }
        }
        AppText("参与编号 ${detail.enrollmentId} · 本次要求已锁定", color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
        // The reward section shows when any reward status exists or the enrollment is approved.
        // Approved with no progress thus shows the pending label from the else branch.
        if (progress?.rewardStatus != null || detail.status == "APPROVED") {
            DividerHelper.divider()
            val rewardStatus = when (progress?.rewardStatus) {
                "PAID" -> "已到账"
                "HELD" -> "风控复核中"
                "REJECTED" -> "风控复核未通过"
                else -> "待发放"
            }
            InfoRow("奖励状态", rewardStatus)
            // The confirmed amount is hidden once paid, since the credited amount already appears
            // in the reward column above.
            progress?.confirmedRewardAmount?.takeIf { !completed }?.let { amount ->
                InfoRow(
                    "已确认奖励",
                    "${CurrencyFormatter.formatAmount(amount)} ${AppInfo.name}"
                )
            }
            // The note bar renders whenever the note is non-null, even if it is empty.
            progress?.requirementsNote?.let { NoticeBar(text = it) }
        }
    }
}

@Composable
fun TaskInstructionsPreview(task: TaskItem) {
    // Three fixed steps are shown, and steps 2 and 3 change wording depending on whether
    // acceptance mode is "MANUAL".
    TaskInfoSection("任务步骤", "task-detail-screen.task-info-section.card") {
        TaskStepHeading(1, task.actionText)
        AppText("领取后可打开或复制本次任务链接，按上方要求完成操作。", color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        TaskStepHeading(2, if (task.acceptanceMode == "MANUAL") "按要求保留凭证" else "等待三方回传结果")
        // Manual tasks list requirement labels joined by a separator. An empty requirements list
        // joins to an empty string, which `ifBlank` replaces with default text.
        AppText(if (task.acceptanceMode == "MANUAL") task.requirements.joinToString("、") { it.label }.ifBlank { "按任务要求完成" } else "完成结果由供应商回传，无需上传人工材料。", color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        TaskStepHeading(3, if (task.acceptanceMode == "MANUAL") "回传资料，提交验收" else "查看核验进度")
        AppText(if (task.acceptanceMode == "MANUAL") "在我的任务中填写全部资料并一次提交。" else "返回我的任务查看结果，异常记录由平台复核。", color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        AppText("验收通过与奖励到账分别展示。", color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
    }
}
