/*
 * Holds one support contact parsed leniently from JSON; every missing field becomes an empty
 * string, so parsing never yields nulls.
 */
package app.model

import org.json.JSONObject

/** 客服联系项。 */
data class SupportContact(
    val kind: String,
    val label: String,
    val value: String = "",
    val url: String = "",
    val qrUrl: String = ""
) {
    /**
     * Exact, case-sensitive match on kind, so an empty kind is never a QQ group.
     */
    val isQqGroup: Boolean get() = kind == "qq_group"

    companion object {
        fun parse(json: JSONObject): SupportContact = SupportContact(
            kind = JsonFields.optStringLoose(json, "kind") ?: "",
            label = JsonFields.optStringLoose(json, "label") ?: "",
            value = JsonFields.optStringLoose(json, "value") ?: "",
            url = JsonFields.optStringLoose(json, "url") ?: "",
            qrUrl = JsonFields.optStringLoose(json, "qr_url") ?: ""
        )
    }
}
