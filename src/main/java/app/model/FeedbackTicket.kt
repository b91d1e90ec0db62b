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
                id = json.optStringLoose("id").orEmpty(),
                categoryCode = category.optStringLoose("code").orEmpty(),
                categoryName = category.optStringLoose("name").orEmpty(),
                status = json.optStringLoose("status").orEmpty(),
                statusLabel = json.optStringLoose("status_label").orEmpty(),
                summary = json.optStringLoose("summary").orEmpty(),
                lastReply = json.optJSONObject("last_reply")?.let(FeedbackReplyRef::fromJson),
                imageCount = json.getInt("image_count", 0),
                messageCount = json.getInt("message_count", 0),
                lastMessageAt = json.optNonBlankString("last_message_at"),
                createdAt = json.optNonBlankString("created_at"),
            )
        }
    }
}
