/*
 * Builds a feedback reply from a JSON object: a null body lookup becomes an empty string, and
 * images and creation time come from the shared JsonFields helpers.
 */
package app.model

import org.json.JSONObject

data class FeedbackReplyRef(val body: String, val images: List<String>, val createdAt: String?) {
    companion object {
        val factory = FeedbackReplyRefFactory()
    }

    class FeedbackReplyRefFactory {
        fun parse(json: JSONObject): FeedbackReplyRef {
            val fields = JsonFields
            return FeedbackReplyRef(fields.optStringLoose(json, "body") ?: "", fields.optStringList(json, "images"), fields.optNonBlankString(json, "created_at"))
        }
    }
}
