/*
 * Holds one legal text decoded from a JSON object, with its title, version, body, update time and
 * consent key. parse builds it in one step, and there is no other logic.
 */
package app.model

import org.json.JSONObject

data class LegalDocument(
    val code: String,
    val title: String,
    val version: String,
    val body: String,
    val updatedAt: String?,
    val consentKey: String
) {
    companion object {
        /**
         * Every string field falls back to an empty string when the reader returns null, but
         * updatedAt stays nullable.
         */
        fun parse(json: JSONObject) = LegalDocument(
            code = JsonFields.optStringLoose(json, "code") ?: "",
            title = JsonFields.optStringLoose(json, "title") ?: "",
            version = JsonFields.optStringLoose(json, "version") ?: "",
            body = JsonFields.optStringLoose(json, "body") ?: "",
            updatedAt = JsonFields.optNonBlankString(json, "updated_at"),
            consentKey = JsonFields.optStringLoose(json, "consent_key") ?: ""
        )
    }
}
