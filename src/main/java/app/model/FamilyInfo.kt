/*
 * Holds one family record parsed from JSON and derives how many places remain before it forms.
 */
package app.model

import org.json.JSONObject

data class FamilyInfo(
    val familyNo: String,
    val name: String,
    val status: String,
    val statusLabel: String,
    val memberCount: Int,
    val formSize: Int,
    val maxSize: Int,
    val formed: Boolean,
    val formedAt: String?
) {
    /**
     * Once formed, a family reports no vacancy. Otherwise vacancy is formSize minus memberCount,
     * floored at 0, so form size 5 with 3 members gives 2, and with 7 members gives 0.
     */
    /** The family number under the names the family screens read. */
    val familyCode: String get() = familyNo
    val number: String get() = familyNo

    val vacancy: Int
        get() = if (formed) {
            0
        } else {
            (formSize - memberCount).coerceAtLeast(0)
        }

    companion object {
        /**
         * Missing counts default to 0 and formed defaults to false, so an empty object yields
         * vacancy 0.
         */
        fun fromJson(json: JSONObject): FamilyInfo = FamilyInfo(
            familyNo = json.optString("family_no"),
            name = json.optString("name"),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            memberCount = JsonFields.getInt(json, "member_count", 0),
            formSize = JsonFields.getInt(json, "form_size", 0),
            maxSize = JsonFields.getInt(json, "max_size", 0),
            formed = JsonFields.getBoolean(json, "formed", false),
            formedAt = JsonFields.optNonBlankString(json, "formed_at")
        )
    }
}
