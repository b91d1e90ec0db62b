/*
 * Holds one claim record and builds it from a JSON object. String fields are read through the
 * JsonFields loose lookups, with null results becoming empty strings. The snapshot object is
 * handed to CouponActivity.parse, and each object in the orders array becomes a CouponReward.
 */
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
    val orders: List<CouponReward>,
    val createdAt: String,
) {
    companion object {
        /**
         * - 缺失的字符串字段取空串
         */
        fun fromJson(json: JSONObject): CouponClaim = CouponClaim(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            activity = CouponActivity.parse(JsonFields.optJSONObject(json, "snapshot")),
            status = JsonFields.optStringLoose(json, "status").orEmpty(),
            orders = JsonFields.optJSONObjectList(json, "orders").map { CouponReward.fromJson(it) },
            createdAt = JsonFields.optStringLoose(json, "created_at").orEmpty(),
        )
    }
}
