/*
 * Pairs a parsed message with its body; a null input still builds a detail, with the message
 * parsed from an empty object.
 */
package app.model

import org.json.JSONObject

/** 消息详情：消息及其正文。 */
data class ContentMessageDetail(
    val message: ContentMessage,
    val body: String
) {
    companion object {
        fun parse(json: JSONObject?) = ContentMessageDetail(
            message = ContentMessage.fromJson(json ?: JSONObject()),
            body = JsonFields.optStringLoose(json, "body") ?: ""
        )
    }
}
