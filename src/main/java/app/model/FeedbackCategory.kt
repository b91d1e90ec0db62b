/*
 * Holds a feedback category code and name from JSON, with empty strings when either is missing.
 */
package app.model

import org.json.JSONObject

/** 反馈分类。 */
data class FeedbackCategory(
    val code: String,
    val name: String,
) {
    companion object {
        /**
         * Uses the code as the identifier and the name as the label.
         */
        fun fromJson(json: JSONObject): FeedbackCategory = FeedbackCategory(
            code = JsonFields.optStringLoose(json, "code") ?: "",
            name = JsonFields.optStringLoose(json, "name") ?: "",
        )
    }
}
