/*
 * Holds three entry-gate flags parsed from JSON, each read independently.
 */
package app.model

import org.json.JSONObject

data class EntryAccess(
    val loginRequired: Boolean,
    val referrerRequired: Boolean,
    val referrerBound: Boolean
) {
    companion object Parser {
        /**
         * Every flag defaults to false, so a null or empty object yields no login or referrer
         * requirement.
         */
        fun parseEntryAccess(json: JSONObject?): EntryAccess = with(JsonFields) {
            EntryAccess(
                loginRequired = getBoolean(json, "login_required", false),
                referrerRequired = getBoolean(json, "referrer_required", false),
                referrerBound = getBoolean(json, "referrer_bound", false)
            )
        }
    }
}
