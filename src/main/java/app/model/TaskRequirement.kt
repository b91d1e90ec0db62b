/*
 * Describes one requirement of a task, read from a JSON object in which code, title, instruction
 * and kind must be present, since getString throws JSONException otherwise.
 */
package app.model

import org.json.JSONObject

data class TaskRequirement(
    val code: String, val title: String, val instruction: String, val kind: String, val exampleUrl: String?, val minCount: Int, val maxCount: Int
) {
    // The detail's materials read these under other names.
    val description: String get() = instruction
    val type: String get() = kind
    val sampleUrl: String? get() = exampleUrl

    companion object {
        /**
         * Both counts default to 1 when absent, and a blank example URL becomes null.
         */
        fun fromJson(r: JSONObject): TaskRequirement = TaskRequirement(
            code = r.getString("code"), title = r.getString("title"), instruction = r.getString("instruction"), kind = r.getString("kind"),
            exampleUrl = JsonFields.optNonBlankString(r, "example_url"), minCount = r.optInt("min_count", 1), maxCount = r.optInt("max_count", 1)
        )
    }
}
