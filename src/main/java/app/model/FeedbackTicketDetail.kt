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

    companion object {
        fun fromJson(obj: JSONObject?): FeedbackTicketDetail {
            // The safe call keeps category null when obj is null or has no category object. Each
            // element of messages is mapped by FeedbackMessage.fromJson.
            val category = obj?.optJSONObject("category")
            return FeedbackTicketDetail(
                id = obj.optStringLoose("id").orEmpty(),
                categoryCode = category.optStringLoose("code").orEmpty(),
                categoryName = category.optStringLoose("name").orEmpty(),
                status = obj.optStringLoose("status").orEmpty(),
                statusLabel = obj.optStringLoose("status_label").orEmpty(),
                createdAt = obj.optNonBlankString("created_at"),
                closedAt = obj.optNonBlankString("closed_at"),
                messages = obj.optJSONObjectList("messages").map(FeedbackMessage::fromJson),
            )
        }
    }
}
