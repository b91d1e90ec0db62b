/*
 * Pairs an access token with its user, both parsed from one JSON object that nests the user.
 */
package app.model

import org.json.JSONObject

data class AppSession(
    val accessToken: String,
    val user: AppUser
) {
    companion object Parser {
        /**
         * A missing token becomes an empty string, not null.
         */
        fun parse(json: JSONObject?): AppSession {
            return AppSession(
                accessToken = JsonFields.optStringLoose(json, "access_token").orEmpty(),
                user = AppUser.parse(JsonFields.optJSONObject(json, "user"))
            )
        }
    }
}
