/*
 * Combines a reading entry with its body, liked flag and read reward, all parsed from one JSON
 * object.
 */
package app.model

import org.json.JSONObject

data class ReadingDetail(
    val entry: ReadingEntry,
    val body: String,
    val liked: Boolean,
    val readReward: ReadReward
) {
    companion object Parser {
        fun parse(json: JSONObject?): ReadingDetail {
            return ReadingDetail(
                entry = ReadingEntry.fromJson(json ?: JSONObject()),
                body = JsonFields.optStringLoose(json, "body").orEmpty(),
                liked = JsonFields.getBoolean(json, "liked", false),
                readReward = ReadReward.parse(JsonFields.optJSONObject(json, "read_reward"))
            )
        }
    }
}
