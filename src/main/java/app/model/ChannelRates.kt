/*
 * Holds three basis-point rates and converts them both ways. toJson writes the same *_rate_bp keys
 * that parse reads.
 */
package app.model

import org.json.JSONObject

/**
 * 渠道费率（basis points）。
 *
 * @property ad 广告费率（万分比，10000 = 100%）
 * @property task 任务费率
 * @property marketing 营销费率
 */
data class ChannelRates(
    val ad: Int = 0,
    val task: Int = 0,
    val marketing: Int = 0,
) {
    val adRateBp: Int get() = ad
    val taskRateBp: Int get() = task
    val marketingRateBp: Int get() = marketing
    val adRate: Int get() = ad
    val taskRate: Int get() = task
    val marketingRate: Int get() = marketing

    /** 序列化为 JSON 对象。 */
    fun toJson(): JSONObject = JSONObject()
        .put("ad_rate_bp", ad)
        .put("task_rate_bp", task)
        .put("marketing_rate_bp", marketing)

    /**
     * Example: ad_rate_bp 2500 parses to ad 2500, meaning 25%. The value is never divided here, so
     * any percentage maths is left to callers.
     */
    companion object {
        /** 解析渠道费率 JSON；缺失字段默认 0。 */
        fun parse(obj: JSONObject?): ChannelRates = ChannelRates(
            ad = JsonFields.getInt(obj, "ad_rate_bp", 0),
            task = JsonFields.getInt(obj, "task_rate_bp", 0),
            marketing = JsonFields.getInt(obj, "marketing_rate_bp", 0),
        )
    }
}

/** The rates under the channel view model's name. */
typealias Rates = ChannelRates
