/*
 * Timing and size settings for income notices, kept in milliseconds, with a factory that reads
 * JSON values given in seconds.
 */
package app.reward

import org.json.JSONObject

/** 收益通知的轮询与展示策略，时长均以毫秒保存 */
data class IncomeNoticePolicy(
    val pollMs: Long = 30_000,
    val idleMs: Long = 60_000,
    val displayMs: Long = 2_000,
    val gapMs: Long = 15_000,
    val userCooldownMs: Long = 60_000,
    val queueSize: Int = 6
) {
    companion object Factory {
        /**
         * Each value is clamped before scaling, so poll_seconds 5 gives 15000 ms, and a missing
         * key makes getLong or getInt throw.
         */
        fun parse(json: JSONObject) = IncomeNoticePolicy(
            json.getLong("poll_seconds").coerceIn(15, 120) * 1000,
            json.getLong("idle_seconds").coerceIn(30, 300) * 1000,
            json.getLong("display_seconds").coerceIn(2, 4) * 1000,
            json.getLong("gap_seconds").coerceIn(10, 120) * 1000,
            json.getLong("user_cooldown_seconds").coerceIn(30, 600) * 1000,
            json.getInt("queue_size").coerceIn(1, 10))
    }
}
