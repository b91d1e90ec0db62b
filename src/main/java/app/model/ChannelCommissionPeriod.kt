/*
 * Maps one commission period object to typed fields through org.json's strict getters, so a
 * missing or mistyped key, amount or count throws JSONException instead of defaulting.
 */
package app.model

import org.json.JSONObject

/**
 * 渠道佣金的单个统计周期：周期 [key]、金额 [amount] 与笔数 [count]。
 *
 * ```
 * { "key":"...", "amount":5000, "count":2 }
 * ```
 */
data class ChannelCommissionPeriod(
    val key: String,
    val amount: Long,
    val count: Int,
) {
    companion object {
        fun parse(json: JSONObject): ChannelCommissionPeriod = ChannelCommissionPeriod(
            key = json.getString("key"),
            amount = json.getLong("amount"),
            count = json.getInt("count"),
        )
    }
}
