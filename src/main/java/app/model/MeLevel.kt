/*
 * Builds a user level from JSON, returning null rather than a half-filled level when the object or
 * its level field is absent.
 */
package app.model

import org.json.JSONObject

/** 用户等级。 */
data class MeLevel(
    val level: Int,
    val name: String,
    val minEarned: Int,
    val next: MeLevelNext?,
) {
    companion object {
        fun fromJson(json: JSONObject?): MeLevel? {
            if (json == null) return null
            // 没有 level 字段时不构造等级
            val level = JsonFields.optInteger(json, "level") ?: return null
            // A level of 0 is still accepted; the other fields default to an empty name and
            // minEarned 0, and next is set only when a next object exists.
            return MeLevel(
                level = level,
                name = JsonFields.optStringLoose(json, "name").orEmpty(),
                minEarned = JsonFields.getInt(json, "min_earned", 0),
                next = JsonFields.optJSONObject(json, "next")?.let(MeLevelNext::fromJson),
            )
        }
    }
}
