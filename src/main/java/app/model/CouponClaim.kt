package app.model

import org.json.JSONObject

/**
 * 领取记录。
 *
 * fromJson 字段：id·snapshot/CouponActivity·status·orders[]·created_at
 */
data class CouponClaim(
    val id: String,
    val activity: CouponActivity,
    val status: String,
    val orders: List<OrderLine>,
    val createdAt: String,
) {
    /**
     * Missing id, status or created_at become empty strings instead of failing. A missing snapshot
     * reaches CouponActivity.parse as null.
     */
    companion object {
        /**
         * - 缺失的字符串字段取空串
         */
        fun fromJson(json: JSONObject): CouponClaim = CouponClaim(
            id = JsonUtils.stringOrNull(json, "id").orEmpty(),
            activity = CouponActivity.parse(JsonUtils.objectOrNull(json, "snapshot")),
            status = JsonUtils.stringOrNull(json, "status").orEmpty(),
            orders = JsonUtils.objectList(json, "orders").map { OrderLine.fromJson(it) },
            createdAt = JsonUtils.stringOrNull(json, "created_at").orEmpty(),
        )
    }
}
