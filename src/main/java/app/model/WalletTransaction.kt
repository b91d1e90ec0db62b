/*
 * Models one wallet ledger entry read from JSON. The two derived properties interpret the raw type
 * and reason strings for display. Missing id, type and reason become empty strings, while blank
 * timestamps and remarks become null.
 */
package app.model

import app.config.CurrencyUnit
import org.json.JSONObject

/** 币明细。 */
data class WalletTransaction(
    val id: String,
    val type: String,
    val reason: String,
    val amount: Int,
    val balanceAfter: Int,
    val createdAt: String?,
    val remark: String?,
) {
    /**
     * Maps server reason codes to display labels by exact, case-sensitive match. Any unlisted
     * code, including the empty string produced by fromJson, falls through to the currency's
     * display name followed by a generic change suffix.
     */
    val reasonText: String
        get() = when (reason) {
            "ADJUST" -> "平台调整"
            "TASK_REWARD" -> "任务奖励"
            "SIGN_IN_REWARD" -> "签到奖励"
            "READ_REWARD" -> "阅读奖励"
            "MARKETING_BONUS" -> "运营奖励"
            "REGISTER_REWARD" -> "注册奖励"
            "INVITE_REWARD" -> "邀请奖励"
            "REGION_REBATE" -> "区域返佣"
            "SHOP_EXCHANGE" -> "好物兑换"
            "SHOP_REFUND" -> "兑换退回"
            "WELFARE_WATER" -> "喝水赚金币"
            "WELFARE_MEAL" -> "吃饭补贴"
            "WELFARE_RESERVATION" -> "预约领金币"
            "CHANNEL_REBATE" -> "渠道返佣"
            "FAMILY_TRANSFER_OUT" -> "收入划入家庭"
            "FAMILY_EXTRACT_IN" -> "家庭提取"
            else -> "${CurrencyUnit.symbol()}变动"
        }

    /**
     * Only the exact string "CREDIT" counts. An empty, lowercase or any other type is treated as
     * non-credit.
     */
    val isCredit: Boolean
        get() = type == "CREDIT"

    companion object {
        /** 匹配“广告展示收益（类型）”文本。 */
        private val AD_REVENUE_PATTERN =
            Regex("广告展示收益[（(](reward|splash|interstitial|banner|native)[）)]")

        /**
         * Numeric fields pass 0 as their fallback, so an entry without an amount reads as zero
         * rather than failing.
         */
        fun fromJson(json: JSONObject): WalletTransaction = WalletTransaction(
            id = JsonFields.optStringLoose(json, "id") ?: "",
            type = JsonFields.optStringLoose(json, "type") ?: "",
            reason = JsonFields.optStringLoose(json, "reason") ?: "",
            amount = JsonFields.getInt(json, "amount", 0),
            balanceAfter = JsonFields.getInt(json, "balance_after", 0),
            createdAt = JsonFields.optNonBlankString(json, "created_at"),
            remark = JsonFields.optNonBlankString(json, "remark"),
        )
    }
}
