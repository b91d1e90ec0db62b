/*
 * Maps one feedback ticket summary from a JSON object into an immutable value. Along the way it
 * reads the nested category object and an optional last-reply object.
 */
package app.model

import org.json.JSONObject

data class FeedbackTicket(
    val id: String,
    val categoryCode: String,
    val categoryName: String,
    val status: String,
    val statusLabel: String,
    val summary: String,
    val lastReply: FeedbackReplyRef?,
    val imageCount: Int,
    val messageCount: Int,
    val lastMessageAt: String?,
    val createdAt: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): FeedbackTicket {
            // The category object may be absent, so category can be null here. The string reads
            // below are called on it anyway, and each result goes through orEmpty so the code and
            // name fields stay non-null.
            val category = json.optJSONObject("category")
            return FeedbackTicket(
                id = JsonFields.optStringLoose(json, "id").orEmpty(),
                categoryCode = JsonFields.optStringLoose(category, "code").orEmpty(),
                categoryName = JsonFields.optStringLoose(category, "name").orEmpty(),
                status = JsonFields.optStringLoose(json, "status").orEmpty(),
                statusLabel = JsonFields.optStringLoose(json, "status_label").orEmpty(),
                summary = JsonFields.optStringLoose(json, "summary").orEmpty(),
                lastReply = json.optJSONObject("last_reply")?.let(FeedbackReplyRef.factory::parse),
                imageCount = JsonFields.getInt(json, "image_count", 0),
                messageCount = JsonFields.getInt(json, "message_count", 0),
                lastMessageAt = JsonFields.optNonBlankString(json, "last_message_at"),
                createdAt = JsonFields.optNonBlankString(json, "created_at"),
            )
        }
    }
}
