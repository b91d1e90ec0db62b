/*
 * Carries an agreement's code, title, version and consent key read from JSON, with every missing
 * field turned into an empty string instead of an error.
 */
package app.model

import org.json.JSONObject

data class AgreementBrief(val code: String, val title: String, val version: String, val consentKey: String) {
    companion object {
        fun fromJson(json: JSONObject) = AgreementBrief(
            code = JsonFields.optStringLoose(json, "code").orEmpty(),
            title = JsonFields.optStringLoose(json, "title").orEmpty(),
            version = JsonFields.optStringLoose(json, "version").orEmpty(),
            consentKey = JsonFields.optStringLoose(json, "consent_key").orEmpty(),
        )
    }
}
