/*
 * Parses the account health payload, mostly with strict org.json getters that throw when a key is
 * missing, and offers a reset countdown. remainingMillis takes resetAt minus serverNow and
 * subtracts the span from `from` to `to`, clamping a negative span and the result to 0. For
 * example, a 60000 ms gap with from 1000 and to 11000 leaves 50000.
 */
package app.model

import app.util.DateFormatter
import org.json.JSONObject

/**
 * 账户健康度：评分、广告请求 / 展示 / 收益统计与各项状态。
 *
 * - [serverNow] / [resetAt] 为 epoch 毫秒；
 * - [score] 限定在 0..100。
 */
data class AccountHealth(
    val score: Int,
    val label: String,
    val tone: String,
    val serverNow: Long,
    val resetAt: Long,
    val businessDay: String,
    val requests: Int,
    val shown: Int,
    val failed: Int,
    val noFill: Int,
    val income: Long,
    val pendingRewards: Int,
    val pendingAmount: Long,
    val adStatus: String,
    val incomeStatus: String,
    val riskStatus: String,
    val message: String,
    val restrictions: List<String>,
) {
    /** 距离重置剩余 ms，扣除 [from] 到 [to] 已流逝的时长，不小于 0。 */
    fun remainingMillis(from: Long, to: Long): Long =
        (resetAt - serverNow - (to - from).coerceAtLeast(0L)).coerceAtLeast(0L)

    companion object {
        // score is clamped, so 150 becomes 100 and -5 becomes 0. If parseInstant returns null for
        // either timestamp, requireNotNull throws IllegalArgumentException. restrictions are read
        // from this same object by MeRisk.parse.
        fun parse(json: JSONObject): AccountHealth = AccountHealth(
            score = json.getInt("score").coerceIn(0, 100),
            label = json.getString("label"),
            tone = json.getString("tone"),
            serverNow = requireNotNull(DateFormatter.parseInstant(json.getString("server_now"))).toEpochMilli(),
            resetAt = requireNotNull(DateFormatter.parseInstant(json.getString("reset_at"))).toEpochMilli(),
            businessDay = json.getString("business_day"),
            requests = json.getInt("ad_requests"),
            shown = json.getInt("ad_shown"),
            failed = json.getInt("ad_failed"),
            noFill = json.getInt("ad_no_fill"),
            income = json.getLong("ad_income"),
            pendingRewards = json.getInt("pending_ad_rewards"),
            pendingAmount = json.getLong("pending_ad_amount"),
            adStatus = json.getString("ad_status"),
            incomeStatus = json.getString("income_status"),
            riskStatus = json.getString("risk_status"),
            message = json.getString("message"),
            restrictions = MeRisk.parse(json).restrictions,
        )
    }
}
