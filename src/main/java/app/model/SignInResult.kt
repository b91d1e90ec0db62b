/*
 * Parses a sign-in response into SignInResult, where the held flag decides how the credited amount
 * is defaulted.
 */
package app.model

import org.json.JSONObject

/**
 * 签到结果。
 *
 * @property already 今日是否已签到
 * @property continuousDays 连续签到天数
 * @property rewardCoin 本次奖励金币
 * @property balanceAfter 签到后余额
 * @property tomorrowReward 次日奖励金币
 * @property held 奖励是否暂扣
 * @property creditedCoin 已入账金币
 * @property bonusRewardCoin 额外奖励金币
 * @property bonusHeld 额外奖励是否暂扣
 */
data class SignInResult(
    val already: Boolean,
    val continuousDays: Int,
    val rewardCoin: Int,
    val balanceAfter: Int,
    val tomorrowReward: Int,
    val held: Boolean,
    val creditedCoin: Int,
    val bonusRewardCoin: Int,
    val bonusHeld: Boolean,
) {
    companion object {
        /**
         * 解析后端返回的签到结果 JSON。
         *
         * 规则：held 字段缺失时按 false 处理；held=false 时 credited_coin 缺失回退到 rewardCoin。
         */
        fun parse(obj: JSONObject?): SignInResult {
            val already = JsonFields.getBoolean(obj, "already", false)
            // held is read before the constructor call because the creditedCoin fallback below
            // depends on it.
            val held = JsonFields.getBoolean(obj, "held", false)
            // Example with no credited_coin and reward_coin 10: creditedCoin is 10 when held is
            // false or missing, and 0 when held is true. bonusHeld never changes any amount here,
            // and bonusRewardCoin is passed through as given.
            return SignInResult(
                already = already,
                continuousDays = JsonFields.getInt(obj, "continuous_days", 0),
                rewardCoin = JsonFields.getInt(obj, "reward_coin", 0),
                balanceAfter = JsonFields.getInt(obj, "balance_after", 0),
                tomorrowReward = JsonFields.getInt(obj, "tomorrow_reward", 0),
                held = held,
                // 后端未回 credited_coin 时：held 取 0，否则回退到 rewardCoin
                creditedCoin = JsonFields.getInt(obj, "credited_coin", if (held) 0 else JsonFields.getInt(obj, "reward_coin", 0)),
                bonusRewardCoin = JsonFields.getInt(obj, "bonus_reward_coin", 0),
                bonusHeld = JsonFields.getBoolean(obj, "bonus_held", false),
            )
        }
    }
}
