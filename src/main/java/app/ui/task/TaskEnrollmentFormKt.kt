/*
 * Renders a form from a list of field descriptors and keeps every answer in one JSON object string
 * that the caller owns. Each edit re-parses that string, sets one key through updateDraft and
 * passes the new text to onChange. The field type picks the widget: text area, dropdown, checkbox
 * list, image picker, or a plain input for any other type. buildSubmission later reads the same
 * draft, checks required and type rules, and builds code/value pairs, throwing
 * IllegalArgumentException at the first invalid field. The draft must be valid JSON object text,
 * or JSONObject throws in both paths.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import app.model.TaskEnrollmentField
import app.api.TaskClient
import org.json.JSONArray
import org.json.JSONObject
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.LabeledCheckbox
import app.ui.components.SelectField
import app.ui.components.TextAreaField
import app.ui.components.TextInputField
import app.theme.AppDimens
import app.ui.theme.AppTheme

/**
 * Holds no state of its own except each dropdown's open flag, so the caller must pass the string
 * it gets from onChange back in as draft, or edits are lost. errors is keyed by field code.
 */
@Composable
fun TaskEnrollmentForm(
    fields: List<TaskEnrollmentField>,
    draft: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    errors: Map<String, String> = emptyMap(),
    taskClient: TaskClient? = null,
    taskId: String = "",
    agreed: Boolean = false,
    versionId: String? = null,
) {
    // Parsed again on each recomposition. Every handler below builds on the draft string captured
    // here, so two edits made before the next recomposition would overwrite each other.
    val values = JSONObject(draft)
    Column(verticalArrangement = Arrangement.spacedBy(AppDimens.fieldGap), modifier = Modifier) {
        // The suffix marks the field as required ("（必填）") or optional ("（选填）").
        fields.forEach { field -> val label = "${field.title}${if (field.required) "（必填）" else "（选填）"}"
            Column(verticalArrangement = Arrangement.Top) {
                // Any sensitivity other than "NORMAL" adds a note with the purpose and retention
                // days above the input.
                if (field.sensitivity != "NORMAL") { AppText(text = "用途：${field.purpose}；保留 ${field.retentionDays} 天；完整资料需单独授权查看。", color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption); Spacer(modifier = Modifier.height(AppDimens.hintGap))
                }
                when (field.type) {
                    "TEXTAREA" -> TextAreaField(value = values.optString(field.code), onValueChange = { v ->
                        updateDraft(onChange, draft, field.code, v.take(2000))
                    }, placeholder = "", minLines = 3, maxLines = 8, enabled = enabled, label = label, error = errors[field.code], testTag = "task-enrollment-form.update.input-2")
                    "SELECT" -> {
                        // Keyed by field.code, so a different field rendered at this position
                        // starts with the menu closed.
                        val expanded = remember(field.code) { mutableStateOf(false) }
                        Box(contentAlignment = Alignment.TopStart, modifier = Modifier) {
                            SelectField(value = values.optString(field.code), onClick = { expanded.value = true }, placeholder = "请选择", label = label, enabled = enabled, error = errors[field.code], testTag = "task-enrollment-form.update.input")
                            // Disabling the form hides the menu without resetting the flag, so it
                            // shows again if the form is re-enabled.
                            DropdownMenu(expanded = expanded.value && enabled, onDismissRequest = { expanded.value = false }) {
                                field.options.forEach { option ->
                                    DropdownMenuItem(text = { AppText(text = option) }, onClick = {
                                        updateDraft(onChange, draft, field.code, option)
                                        expanded.value = false
                                    })
                                }
                            }
                        }
                        // Optional selects with a value get a clear button. It writes "", which
                        // buildSubmission treats as missing.
                        if (!field.required && values.optString(field.code).isNotBlank()) { ActionButton(text = "清空选择", onClick = { updateDraft(onChange, draft, field.code, "")
                            }, variant = ButtonVariant.Text, size = ButtonSize.Xs, enabled = enabled, testTag = "task-enrollment-form.update.button")
                        }
                    }
                    "MULTISELECT" -> {
                        // Removes the option, then adds it back at the end if checked, so entries
                        // never repeat. For example, from ["a","b"], checking "a" gives ["b","a"],
                        // and unchecking "b" gives ["a"].
                        fun update(option: String, checked: Boolean) {
                            if (!enabled) return
                            // A missing key or a value that is not an array starts an empty list.
                            val items = values.optJSONArray(field.code) ?: JSONArray()
                            val next = (0 until items.length()).map { items.getString(it) }.filterNot { it == option }.toMutableList()
                            if (checked) next.add(option)
                            updateDraft(onChange, draft, field.code, JSONArray(next))
                        }
                        AppText(text = label, color = AppTheme.colors.textPrimary, style = AppTheme.typography.label)
                        Spacer(modifier = Modifier.height(AppDimens.labelGap))
                        field.options.forEach { option ->
                            val checked = values.optJSONArray(field.code)?.let { a ->
                                (0 until a.length()).any { a.getString(it) == option }
                            } == true
                            LabeledCheckbox(
                                checked = checked,
                                onCheckedChange = { update(option, it) },
                                label = option,
                                enabled = enabled,
                            )
                        }
                    }
                    "IMAGE" -> {
                        // Image input also needs agreed to be true. A null versionId is passed as
                        // "".
                        TaskEnrollmentImageField(
                            field = field,
                            ids = values.optJSONArray(field.code) ?: JSONArray(),
                            enabled = enabled && agreed,
                            onChange = { items ->
                                updateDraft(onChange, draft, field.code, items)
                            },
                            client = taskClient,
                            taskId = taskId,
                            versionId = versionId.orEmpty(),
                        )
                    }
                    else -> TextInputField(value = values.optString(field.code), onValueChange = { v ->
                        updateDraft(onChange, draft, field.code, v.take(2000))
                    }, placeholder = "", label = label, keyboardType = if (field.type == "NUMBER") KeyboardType.Decimal else KeyboardType.Text, singleLine = field.type != "TEXTAREA", error = errors[field.code], enabled = enabled, testTag = "task-enrollment-form.update.input-3")
                }
                // The checkbox list has no error slot, so a multiselect error is drawn here as a
                // caption.
                if (field.type == "MULTISELECT") { errors[field.code]?.let { Spacer(modifier = Modifier.height(AppDimens.hintGap)); AppText(text = it, color = AppTheme.colors.error, style = AppTheme.typography.caption)
                    }
                }
                if (field.instruction.isNotBlank()) { Spacer(modifier = Modifier.height(AppDimens.hintGap)); AppText(text = field.instruction, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
                }
            }
        }
    }
}

// Re-parses the current draft, sets one field and reports the new JSON.
private fun updateDraft(onChange: (String) -> Unit, draft: String, code: String, value: Any) {
    // put replaces any earlier value for the key. value is either a String or a JSONArray here.
    onChange(JSONObject(draft).put(code, value).toString())
}

/**
 * Walks fields in order, so keys in the draft that match no field are dropped from the result.
 */
fun buildSubmission(fields: List<TaskEnrollmentField>, draft: String): JSONArray {
    val values = JSONObject(draft)
    return JSONArray().also { out ->
        fields.forEach { field -> val raw = values.opt(field.code)
            // Only strings are trimmed, so "  " becomes blank and counts as missing below.
            val value = if (raw is String) raw.trim() else raw
            // Missing means absent, JSON null, blank text or an empty array. The number 0 is not
            // missing.
            val missing = value == null || value == JSONObject.NULL || value.toString().isBlank() || (value is JSONArray && value.length() == 0)
            // Optional fields that are missing are skipped and not sent at all.
            if (field.required && missing) throw IllegalArgumentException("请填写${field.title}")
            if (!missing) { val typed = when (field.type) {
                    "NUMBER" -> value.toString().toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("${field.title}需填写有效数字")
                    "SELECT" -> (value as? String)?.takeIf { it in field.options } ?: throw IllegalArgumentException("${field.title}的选项不合法")
                    "MULTISELECT" -> (value as? JSONArray)?.let { array ->
                        val selected = (0 until array.length()).map { array.optString(it) }
                        // Throws on a repeated entry or on one outside the options. A valid array
                        // is passed on unchanged.
                        array.takeIf { selected.distinct().size == selected.size && selected.all { option -> option in field.options } } ?: throw IllegalArgumentException("${field.title}的选项不合法")
                    } ?: throw IllegalArgumentException("${field.title}的选项不合法")
                    "IMAGE" -> (value as? JSONArray)?.takeIf { it.length() in 1..6 } ?: throw IllegalArgumentException("${field.title}需提交1～6张图片")
                    else -> value
                }
                // Each element looks like {"code": field code, "value": checked value}. Other
                // types send the trimmed value as is.
                out.put(JSONObject().put("code", field.code).put("value", typed))
            }
        }
    }
}
