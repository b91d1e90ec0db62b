/*
 * Models one unlockable invite stage. It turns progress over threshold into a 0–1 bar value and
 * maps the condition type to a label, some of which append the current currency symbol.
 */
package app.model

import app.config.CurrencyUnit
import org.json.JSONObject

data class InviteStage(
    val stageNo: Int,
    val conditionType: String,
    val threshold: Int,
    val amount: Int,
    val progress: Int,
    val status: String
) {
    /**
     * Clamped and guarded against a zero threshold: 3 of 5 gives 0.6, 7 of 5 gives 1.0, and
     * threshold 0 gives 0.
     */
    val progressRatio: Float
        get() = if (threshold > 0) (progress.toFloat() / threshold).coerceIn(0f, 1f) else 0f

    /**
     * Only these two exact spellings count as unlocked.
     */
    val isUnlocked: Boolean
        get() = status == "UNLOCKED" || status == "unlocked"

    /** Human-readable condition label. */
    fun describeCondition(): String {
        // Unrecognized condition types fall back to a generic label.
        return when (conditionType) {
            "EARNING_TOTAL" -> "好友累计入账${CurrencyUnit.symbol()}"
            "TASK_COUNT" -> "好友完成任务"
            "INVITE_COUNT" -> "我累计邀请人数"
            "ACTIVE_DAYS" -> "好友活跃天数"
            "AD_REVENUE" -> "好友广告奖励${CurrencyUnit.symbol()}"
            else -> "解锁条件"
        }
    }

    companion object Parser {
        /**
         * Missing strings become empty, so an absent status reads as not unlocked.
         */
        fun parse(json: JSONObject): InviteStage {
            return InviteStage(
                stageNo = JsonFields.getInt(json, "stage_no", 0),
                conditionType = JsonFields.optStringLoose(json, "condition_type").orEmpty(),
                threshold = JsonFields.getInt(json, "threshold", 0),
                amount = JsonFields.getInt(json, "amount", 0),
                progress = JsonFields.getInt(json, "progress", 0),
                status = JsonFields.optStringLoose(json, "status").orEmpty()
            )
        }
    }
}
