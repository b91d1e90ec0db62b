/*
 * Describes a voucher tied to one product and builds it from a server JSON object, where the
 * status string drives both availability and the displayed label.
 */
package app.model

import org.json.JSONObject

data class ProductVoucher(
    val id: String,
    val name: String,
    val productId: String,
    val product: ShopProduct?,
    val faceValue: Int,
    val startsAt: String?,
    val expiresAt: String?,
    val status: String,
    val source: String,
    val usedOrderNo: String?,
    val activityId: String?,
) {
    val voucherId: String get() = id

    /**
     * Only the exact status AVAILABLE counts, so any other value, including an unknown or
     * differently cased one, makes the voucher unusable.
     */
    val isAvailable: Boolean get() = status == "AVAILABLE"

    /**
     * Unknown statuses fall through to a generic not-available label instead of failing.
     */
    val statusLabel: String
        get() = when (status) {
            "AVAILABLE" -> "可用"
            "USED" -> "已使用"
            "EXPIRED" -> "已过期"
            "FUTURE" -> "未生效"
            else -> "暂不可用"
        }

    companion object {
        /**
         * Required keys are read with getString and getInt, which throw JSONException when absent,
         * and the embedded product is parsed only when JsonFields finds one.
         */
        fun fromJson(json: JSONObject) = ProductVoucher(
            id = json.getString("id"),
            name = json.getString("name"),
            productId = json.getString("product_id"),
            product = JsonFields.optJSONObject(json, "product")?.let { ShopProduct.fromJson(it) },
            faceValue = json.getInt("face_value"),
            startsAt = JsonFields.optNonBlankString(json, "starts_at"),
            expiresAt = JsonFields.optNonBlankString(json, "expires_at"),
            status = json.getString("status"),
            source = json.getString("source"),
            usedOrderNo = JsonFields.optNonBlankString(json, "used_order_no"),
            activityId = JsonFields.optNonBlankString(json, "activity_id"),
        )
    }
}
