/*
 * Turns the risk-control JSON into a MeRisk value whose restrictions are already rendered as
 * display strings. A null input gives the all-default instance, so callers never handle a null
 * result.
 */
package app.model

import app.util.DateFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * 风控信息。
 *
 * @property message 风控提示文案
 * @property pendingRewards 待发金币数
 * @property pendingAmount 待发金额
 * @property restrictions 限制描述列表（"label：到期日 到期"）
 */
data class MeRisk(
    val message: String? = null,
    val pendingRewards: Int = 0,
    val pendingAmount: Long = 0L,
    val restrictions: List<String> = emptyList(),
) {
    companion object {
        /** 解析风控 JSON；null 返回空壳。 */
        fun parse(obj: JSONObject?): MeRisk {
            if (obj == null) return MeRisk()
            // A missing or non-array restrictions key gives a null arr and therefore an empty
            // list. Entries that are not JSON objects are dropped by mapNotNull.
            val arr: JSONArray? = obj.optJSONArray("restrictions")
            // restrictions 列表内每条是 "label：到期时间 到期" 字符串，无到期时间时只有 label
            val restrictions = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val item = arr?.optJSONObject(i) ?: return@mapNotNull null
                // optString turns a missing label into an empty string, so an entry with neither
                // label nor expiry still adds an empty string to the list.
                val label = item.optString("label")
                // An expiry that is missing, blank, or formats to a blank string is treated as
                // absent, so the entry falls back to the bare label.
                val expires = JsonFields.optNonBlankString(item, "expires_at")
                    ?.let { DateFormatter.formatDate(it) }
                    .let { if (it.isNullOrBlank()) null else it }
                if (expires != null) "$label：$expires 到期" else label
            }
            return MeRisk(
                message = JsonFields.optNonBlankString(obj, "message"),
                pendingRewards = obj.optInt("pending_rewards", 0),
                pendingAmount = obj.optLong("pending_amount", 0L),
                restrictions = restrictions,
            )
        }
    }
}
