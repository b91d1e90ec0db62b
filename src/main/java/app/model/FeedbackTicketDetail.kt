/*
 * Maps a full feedback ticket, including its message thread, from a possibly null JSON object.
 */
package app.model

import org.json.JSONObject

data class FeedbackTicketDetail(
    val id: String,
    val categoryCode: String,
    val categoryName: String,
    val status: String,
    val statusLabel: String,
    val createdAt: String?,
    val closedAt: String?,
    val messages: List<FeedbackMessage>,
) {
    /**
     * Matches only the exact upper-case status CLOSED, so a status such as closed, or an empty
     * status, reads as open.
     */
    val isClosed: Boolean
        get() = status == "CLOSED"

    /** The ticket's heading: its category. */
    val title: String get() = categoryName

    companion object {
        fun fromJson(obj: JSONObject?): FeedbackTicketDetail {
            // The safe call keeps category null when obj is null or has no category object. Each
            // element of messages is mapped by FeedbackMessage.parse.
            val category = obj?.optJSONObject("category")
            return FeedbackTicketDetail(
                id = JsonFields.optStringLoose(obj, "id").orEmpty(),
                categoryCode = JsonFields.optStringLoose(category, "code").orEmpty(),
                categoryName = JsonFields.optStringLoose(category, "name").orEmpty(),
                status = JsonFields.optStringLoose(obj, "status").orEmpty(),
                statusLabel = JsonFields.optStringLoose(obj, "status_label").orEmpty(),
                createdAt = JsonFields.optNonBlankString(obj, "created_at"),
                closedAt = JsonFields.optNonBlankString(obj, "closed_at"),
                messages = JsonFields.optJSONObjectList(obj, "messages").map(FeedbackMessage::parse),
            )
        }
    }
}
