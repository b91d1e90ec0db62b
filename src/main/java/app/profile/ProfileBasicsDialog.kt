/*
 * Shows a step-by-step dialog for picking gender and age, with one step per field. The steps are
 * chosen once from the incoming values and `mode`. Step index and selections are kept in saveable
 * state, so they survive recreation. Each step lists the option buttons for its field, and the
 * primary action either advances or, on the last step, hands both chosen values to `onSave`.
 */
package app.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ui.theme.AppTheme
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonVariant

/**
 * Each pair maps the stored value, which is what `onSave` receives, to its shown label.
 */
internal val genderOptions = listOf(
    "female" to "女",
    "male" to "男",
    "undisclosed" to "不想说",
)

/**
 * Each triple holds the stored value, the label and the icon drawn before the label.
 */
internal val ageOptions = listOf(
    Triple("minor", "未成年 · 新手村", AppIcons.AgeMinor),
    Triple("young", "青年 · 硬刚生活", AppIcons.AgeYoung),
    Triple("middle", "中年 · 扛事主力", AppIcons.AgeMiddle),
    Triple("senior", "老年 · 资深大佬", AppIcons.AgeSenior),
    Triple("undisclosed", "年龄保密", AppIcons.AgeUndisclosed),
)

/**
 * While `isSaving` is true, every button is disabled and the dialog cannot be dismissed, so the
 * caller controls when saving ends.
 */
@Composable
fun ProfileBasicsDialog(
    gender: String?,
    age: String?,
    mode: String,
    isSaving: Boolean,
    footnote: String?,
    onDismiss: () -> Unit,
    onSave: (gender: String, age: String) -> Unit,
) {
    // Steps to show, kept as a comma-joined string so it can be saved.
    val missingFields by rememberSaveable {
        // Computed only once, because there are no keys; later changes to `gender`, `age` or
        // `mode` do not change the steps.
        mutableStateOf(
            buildList {
                // A field becomes a step if it has no value yet or if `mode` names it, so mode
                // "gender" with both values set gives a single gender step.
                if (gender == null || mode == "gender") add("gender")
                if (age == null || mode == "age") add("age")
            }.joinToString(",")
        )
    }
    // If nothing is missing and `mode` names neither field, the string is empty and split gives
    // one empty entry, so one step is shown, and it is the age step.
    val missing = missingFields.split(",")
    // Stays within `missing`, because Next only runs when this is not the last step and Back only
    // when it is above zero.
    var step by rememberSaveable { mutableStateOf(0) }
    // Starts from the incoming value, so an existing answer is preselected and the step can be
    // finished at once.
    var selectedGender by rememberSaveable { mutableStateOf(gender) }
    var selectedAge by rememberSaveable { mutableStateOf(age) }
    val currentField = missing[step]
    // The primary button stays disabled until the current step has a selection.
    val activeValue = if (currentField == "gender") selectedGender else selectedAge
    val isLast = step == missing.lastIndex
    AppDialog(
        title = if (currentField == "gender") "性别这题，你来定。" else "你在哪个人生副本？",
        onDismiss = onDismiss.takeUnless { isSaving },
        content = {
            AppText(
                text = "${step + 1} / ${missing.size}",
                style = AppTheme.typography.bodyMedium,
                color = AppTheme.colors.secondaryText,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (currentField == "gender") {
                    genderOptions.forEach { (value, label) ->
                        AppButton(
                            text = label,
                            onClick = { selectedGender = value },
                            modifier = Modifier.fillMaxWidth(),
                            variant = ButtonVariant.Quiet,
                            enabled = !isSaving,
                            selected = selectedGender == value,
                        )
                    }
                } else {
                    ageOptions.forEach { (value, label, icon) ->
                        AppButton(
                            text = label,
                            onClick = { selectedAge = value },
                            modifier = Modifier.fillMaxWidth(),
                            variant = ButtonVariant.Quiet,
                            enabled = !isSaving,
                            selected = selectedAge == value,
                            leadingIcon = { ConfiguredIcon(icon, null, Modifier.size(22.dp)) },
                        )
                    }
                }
            }
            footnote?.let {
                AppText(
                    text = it,
                    style = AppTheme.typography.bodyMedium,
                    color = AppTheme.colors.tertiaryText,
                )
            }
        },
        actions = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The saving text comes first, then "done" on the last step, otherwise "next".
                AppButton(
                    text = if (isSaving) "保存中…" else if (isLast) "完成" else "下一步",
                    onClick = {
                        if (isLast) {
                            // Copied to locals because delegated properties cannot be smart-cast
                            // for the null check.
                            val finalGender = selectedGender
                            val finalAge = selectedAge
                            // Both are set by this point, since a null field always adds a step
                            // and each step needs a selection before it can advance.
                            if (finalGender != null && finalAge != null) {
                                onSave(finalGender, finalAge)
                            }
                        } else {
                            step += 1
                        }
                    },
                    enabled = activeValue != null && !isSaving,
                    loading = isSaving,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Goes back a step, or on the first step closes the dialog without saving.
                AppButton(
                    text = if (step > 0) "上一步" else "稍后填写",
                    onClick = {
                        if (step > 0) {
                            step -= 1
                        } else {
                            onDismiss()
                        }
                    },
                    variant = ButtonVariant.Text,
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
