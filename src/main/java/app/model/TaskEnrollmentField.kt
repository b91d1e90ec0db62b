/*
 * Describes one input field of a task enrollment form, parsed from JSON. The code, title and kind
 * keys are mandatory and throw when absent, while the other keys fall back to defaults.
 */
package app.model

import org.json.JSONObject

data class TaskEnrollmentField(
    val code: String,
    val title: String,
    val instruction: String,
    val kind: String,
    val required: Boolean,
    val options: List<String>,
    val privacy: String,
    val purpose: String,
    val retentionDays: Int,
) {
    // The enrolment form reads these under other names.
    val sensitivity: String get() = privacy
    val type: String get() = kind

    companion object Parser {
        fun parse(json: JSONObject): TaskEnrollmentField {
            // A missing options array gives an empty list, and otherwise the elements are read as
            // strings in array order.
            val options = json.optJSONArray("options")?.let { array ->
                (0 until array.length()).map { index -> array.getString(index) }
            } ?: emptyList()
            return TaskEnrollmentField(
                code = json.getString("code"),
                title = json.getString("title"),
                instruction = json.optString("instruction"),
                kind = json.getString("kind"),
                required = json.optBoolean("required", true),
                options = options,
                privacy = json.optString("privacy", "NORMAL"),
                purpose = json.optString("purpose"),
                retentionDays = json.optInt("retention_days", 180),
            )
        }
    }
}
