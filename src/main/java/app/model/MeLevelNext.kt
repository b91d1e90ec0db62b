/*
 * Reads the next level's number, name, minimum earned amount and gap from JSON. Absent numbers
 * default to 0 and an absent name to an empty string.
 */
package app.model

import org.json.JSONObject

/** 下一档等级信息。 */
data class MeLevelNext(
    val level: Int,
    val name: String,
    val minEarned: Int,
    val gap: Int
) {
    companion object {
        fun fromJson(json: JSONObject): MeLevelNext = MeLevelNext(
            level = JsonFields.getInt(json, "level", 0),
            name = JsonFields.optStringLoose(json, "name") ?: "",
            minEarned = JsonFields.getInt(json, "min_earned", 0),
            gap = JsonFields.getInt(json, "gap", 0)
        )
    }
}
