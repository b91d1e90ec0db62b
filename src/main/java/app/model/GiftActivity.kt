/*
 * Holds one gift activity read from a server JSON object, with an optional linked product and a
 * voucher face value.
 */
package app.model

import org.json.JSONObject

data class GiftActivity(
    val id: String,
    val name: String,
    /** 任务所需天数。 */
    val days: Int,
    val status: String,
    val claimed: Boolean,
    val adSlotCode: String,
    val adPlatformCode: String,
    val endsAt: String?,
    val product: ShopProduct?,
    val faceValue: Int,
) {
    val isClaimed: Boolean get() = claimed

    companion object {
        fun fromJson(j: JSONObject): GiftActivity {
            // id, name, required_days and status must all be present, or the getters throw
            // JSONException. If claimed or the ad codes are missing, they become false or an empty
            // string. A missing voucher object or face_value gives faceValue 0.
            return GiftActivity(
                id = j.getString("id"),
                name = j.getString("name"),
                days = j.getInt("required_days"),
                status = j.getString("status"),
                claimed = j.optBoolean("claimed"),
                adSlotCode = j.optString("ad_slot_code"),
                adPlatformCode = j.optString("ad_platform_code"),
                endsAt = JsonFields.optNonBlankString(j, "ends_at"),
                product = JsonFields.optJSONObject(j, "product")?.let { ShopProduct.fromJson(it) },
                faceValue = JsonFields.optJSONObject(j, "voucher")?.optInt("face_value") ?: 0,
            )
        }
    }
}
