/*
 * Describes one ad placement with its priority, frequency, interval and delay rules. It builds the
 * placement from a server JSON object, where most fields are read loosely and fall back to
 * defaults.
 */
package app.model

import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject

/**
 * fromJson never sets pageCode, pageInstance or presentationAllowed, so they keep their defaults
 * unless a caller supplies or copies them in.
 */
data class AdSlot(
    val platformCode: String,
    val code: String,
    val adType: AdType?,
    val priority: Int,
    val freqLimitPerDay: Int,
    val minIntervalSec: Int,
    val showDelaySec: Int,
    val pageCode: String = "",
    val pageInstance: String = "",
    val presentationAllowed: () -> Boolean = { true },
    val scene: String = "",
    val decisionId: String = "",
    val businessId: String = "",
    val frequencyExempt: Boolean = false,
    // decision_valid_ms 是相对毫秒，这里落到本设备的 SystemClock.elapsedRealtime()；0 = 未携带。
    val decisionValidUntil: Long = 0L,
) {
    companion object {
        /**
         * Missing string fields become empty, and missing numbers and flags become 0 or false.
         * decision_valid_ms is read with getLong, so a present but non-numeric value throws
         * JSONException. For example, if elapsedRealtime is 10000 at parse time and the field is
         * 5000, decisionValidUntil becomes 15000. That value only compares against elapsedRealtime
         * on this device within the same boot.
         */
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject): AdSlot = AdSlot(
            platformCode = JsonFields.optStringLoose(j, "platform_code") ?: "",
            code = JsonFields.optStringLoose(j, "code") ?: "",
            adType = AdType.fromCode(JsonFields.optStringLoose(j, "ad_type")),
            priority = JsonFields.getInt(j, "priority", 0),
            freqLimitPerDay = JsonFields.getInt(j, "freq_limit_per_day", 0),
            minIntervalSec = JsonFields.getInt(j, "min_interval_sec", 0),
            showDelaySec = JsonFields.getInt(j, "show_delay_sec", 0),
            scene = JsonFields.optStringLoose(j, "scene") ?: "",
            decisionId = JsonFields.optStringLoose(j, "decision_id") ?: "",
            businessId = JsonFields.optStringLoose(j, "business_id") ?: "",
            frequencyExempt = JsonFields.getBoolean(j, "frequency_exempt", false),
            decisionValidUntil = if (j.has("decision_valid_ms"))
                SystemClock.elapsedRealtime() + j.getLong("decision_valid_ms")
            else 0L,
        )
    }
}
