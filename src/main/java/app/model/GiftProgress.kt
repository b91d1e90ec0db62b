/*
 * Parses gift progress: an optional current participation and a required can-start-today flag.
 */
package app.model

import org.json.JSONObject

data class GiftProgress(
    val current: GiftParticipation?,
    val canStartToday: Boolean
) {
    val isCanStartToday: Boolean get() = canStartToday

    companion object {
        fun fromJson(json: JSONObject) = GiftProgress(json.optJSONObject("current")?.let(GiftParticipation::parse), json.getBoolean("can_start_today"))
    }
}
