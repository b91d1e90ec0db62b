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
         * Every text field falls back to an empty string when absent; only updatedAt is left
         * nullable.
         */
        fun parse(json: JSONObject) = LegalDocument(
            code = JsonUtils.getString(json, "code") ?: "",
            title = JsonUtils.getString(json, "title") ?: "",
            version = JsonUtils.getString(json, "version") ?: "",
            body = JsonUtils.getString(json, "body") ?: "",
            updatedAt = JsonUtils.getStringOrNull(json, "updated_at"),
            consentKey = JsonUtils.getString(json, "consent_key") ?: ""
        )
    }
}
