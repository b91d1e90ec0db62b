/*
 * Renders the requirement block of a task detail inside a TaskInfoSection, picking rows by the
 * taskType string and reading rule texts from the typeConfig map. Each branch composes Target
 * headings and Instruction rows, and both helpers emit nothing for blank input, so a missing
 * config key simply drops its row. Interaction tasks add an action tag and a note about the
 * interaction, and content tasks add a format tag. Any unlisted type falls back to the task
 * description.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import app.config.LocalResourceBundle
import app.model.TaskItem
import app.theme.AppDimens
import app.ui.components.AppColor
import app.ui.components.AppTag
import app.ui.components.AppText

@Composable
fun TaskTypeDetails(task: TaskItem) {
    val config = task.typeConfig

    // The section title comes from the task_detail resource bundle, and the second string is the
    // card's test tag.
    TaskInfoSection(
        LocalResourceBundle.current.section("task_detail").string("requirements_title"),
        "task-type-details.task-type-details.card"
    ) {
        when (task.taskType) {
            "SURVEY" -> {
                Target("完成问卷")
                Instruction("适合谁参与", config["eligibility_rule"])
                Instruction("有效答卷要求", config["valid_answer_rule"])
            }

            "CONTENT" -> {
                // Only the exact value "VIDEO" picks the video label; any other format, or a
                // missing key, shows the image-and-text label.
                AppTag(
                    text = if (config["content_format"] == "VIDEO") "视频创作" else "图文创作",
                    color = AppColor.Brand,
                    testTag = "task-type-details.task-type-details.tag-2"
                )
                Instruction("创作要求", config["creation_rule"])
                Instruction("发布话题", config["topic"])
                Instruction("作品保留", config["retention_rule"])
            }

            "TRIAL" -> {
                // orEmpty turns a missing product name into an empty string, which Target then
                // hides.
                Target(config["product_name"].orEmpty())
                Instruction("体验内容", config["experience_rule"])
                Instruction("需要反馈什么", config["feedback_rule"])
            }

            "REGISTRATION" -> {
                Target(config["service_name"].orEmpty())
                Instruction("怎样才算有效注册", config["registration_rule"])
            }

            "APP_ACQUISITION" -> {
                Target(config["app_name"].orEmpty())
                Instruction("先确认新客条件", config["new_user_rule"])
                Instruction("完成后可交付", config["completion_rule"])
            }

            "READING" -> {
                Target("阅读指定内容")
                Instruction("阅读要求", config["reading_rule"])
                Instruction("完成依据", config["verification_rule"])
            }

            "SHARE" -> {
                Target("分享指定内容")
                Instruction("分享什么", config["material_requirement"])
                Instruction("需要保留多久", config["retention_rule"])
            }

            "INTERACTION" -> {
                // The tag text is actionText without a leading "去", so "去点赞" shows as "点赞"; text
                // without that prefix is used unchanged.
                AppTag(
                    task.actionText.removePrefix("去"),
                    color = AppColor.Brand,
                    testTag = "task-type-details.task-type-details.tag"
                )
                Target(config["target_name"].orEmpty())
                // The comment requirement row appears only for COMMENT actions; other actions show
                // just the target and the note.
                if (config["action"] == "COMMENT") {
                    Instruction("评论要求", config["comment_requirement"])
                }
                // Manual acceptance adds the reminder to keep proof of the interaction; every
                // other mode gets the shorter note.
                AppText(
                    text = if (task.acceptanceMode == "MANUAL") {
                        "领取后打开目标内容，完成指定互动并保留凭证。"
                    } else {
                        "领取后打开目标内容，完成指定互动。"
                    },
                    style = app.theme.AppTheme.typography.label,
                    color = app.theme.AppTheme.colors.textSecondary
                )
            }

            else -> Instruction("任务要求", task.description)
        }
    }
}

// Shows a titled rule; nothing is shown when the value is missing or blank.
@Composable
private fun Instruction(title: String, value: String?) {
    // isNullOrBlank also catches keys absent from typeConfig, which arrive here as null.
    if (value.isNullOrBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall)) {
        AppText(
            text = title,
            color = app.theme.AppTheme.colors.textSecondary,
            style = app.theme.AppTheme.typography.label
        )
        AppText(
            text = value,
            color = app.theme.AppTheme.colors.textPrimary,
            style = app.theme.AppTheme.typography.body
        )
    }
}

// Shows the task target as a heading; nothing is shown when it is blank.
@Composable
private fun Target(value: String) {
    if (value.isBlank()) return
    AppText(
        text = value,
        color = app.theme.AppTheme.colors.textPrimary,
        style = app.theme.AppTheme.typography.title
    )
}
