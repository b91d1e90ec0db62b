/*
 * Carries an agreement's code, title, version and consent key read from JSON, with every missing
 * field turned into an empty string instead of an error.
 */
package app.model

import org.json.JSONObject

data class AgreementBrief(val code: String, val title: String, val version: String, val consentKey: String) {
    companion object {
        fun fromJson(json: JSONObject) = AgreementBrief(
            code = JsonUtils.optStringLoose(json, "code").orEmpty(),
            title = JsonUtils.optStringLoose(json, "title").orEmpty(),
            version = JsonUtils.optStringLoose(json, "version").orEmpty(),
            consentKey = JsonUtils.optStringLoose(json, "consent_key").orEmpty(),
        )
    }
}
