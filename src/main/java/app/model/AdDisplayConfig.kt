/*
 * Holds the client-locked ad display limits read from a catalog's fixed_constraints. loadValues
 * checks every key and cross-key rule, then stores a private copy. Each getter reads its key from
 * that copy on every access, so loadValues must run first: reading the lateinit values earlier
 * throws.
 */
package app.model

import org.json.JSONObject

/**
 * 广告展示配置。
 *
 * 只放必须由客户端锁定的展示常量，取自 catalog 的 fixed_constraints，加载时逐项校验。
 */
object AdDisplayConfig {
    /** 每个字段用时从同一份已校验的配置里取。 */
    private lateinit var values: JSONObject

    /** 最小可点击尺寸（dp） */
    val minimumTouchDp: Int get() = values.getInt("minimum_touch_dp")
    /** 广告与安全区的最小间距（dp） */
    val adSafeGapDp: Int get() = values.getInt("ad_safe_gap_dp")

    /** Banner 显示高度（dp） */
    val bannerHeightDp: Int get() = values.getInt("banner_height_dp")
    /** 请求广告尺寸高度（dp），不大于显示高度 */
    val bannerRequestHeightDp: Int get() = values.getInt("banner_request_height_dp")
    /** Banner 重新请求间隔（ms） */
    val bannerRequestIntervalMs: Long get() = values.getLong("banner_request_interval_ms")
    /** Banner 重试上限 */
    val bannerRetryLimit: Int get() = values.getInt("banner_retry_limit")
    /** 开屏加载超时（ms） */
    val splashLoadingTimeoutMs: Long get() = values.getLong("splash_loading_timeout_ms")
    /** 原生广告加载超时（ms） */
    val nativeLoadingTimeoutMs: Long get() = values.getLong("native_loading_timeout_ms")
    /** 原生广告重试间隔（ms） */
    val nativeRetryIntervalMs: Long get() = values.getLong("native_retry_interval_ms")
    /** 原生广告重试上限（0..5） */
    val nativeRetryLimit: Int get() = values.getInt("native_retry_limit")
    /** 广告加载超时（ms） */
    val adLoadingTimeoutMs: Long get() = values.getLong("ad_loading_timeout_ms")
    /** 广告恢复宽限时间（ms） */
    val adRecoveryGraceMs: Long get() = values.getLong("ad_recovery_grace_ms")

    /**
     * Any failed check throws before values is assigned, so a bad catalog leaves the earlier
     * values, or none, in place.
     */
    fun loadValues(catalog: JSONObject) {
        // getJSONObject throws JSONException when fixed_constraints is absent.
        val constraints = catalog.getJSONObject("fixed_constraints")
        // The raw value must be a boxed Int and above zero; a missing key throws, and a numeric
        // string or a number stored as Long fails the check.
        listOf(
            "minimum_touch_dp", "ad_safe_gap_dp", "banner_height_dp", "banner_request_height_dp",
            "banner_max_width_dp", "banner_request_interval_ms", "banner_retry_limit",
            "native_loading_timeout_ms", "ad_loading_timeout_ms", "splash_loading_timeout_ms",
            "splash_max_wait_ms", "interstitial_max_wait_ms"
        ).forEach { key -> require(constraints[key] is Int && constraints.getInt(key) > 0) { "Invalid locked UI constraint: $key" } }
        // Example: splash_max_wait_ms 5000 with splash_loading_timeout_ms 3000 passes, while 2000
        // would throw IllegalArgumentException.
        require(constraints.getInt("splash_max_wait_ms") >= constraints.getInt("splash_loading_timeout_ms"))
        require(constraints.getInt("interstitial_max_wait_ms") >= constraints.getInt("ad_loading_timeout_ms"))
        // The requested banner height may equal, but never exceed, the displayed height.
        require(constraints.getInt("banner_request_height_dp") <= constraints.getInt("banner_height_dp"))
        // These last three keys use getInt, which also accepts numeric values not stored as Int.
        require(constraints.getInt("ad_recovery_grace_ms") > 0)
        require(constraints.getInt("native_retry_interval_ms") > 0)
        // Zero is allowed here, unlike the other counts.
        require(constraints.getInt("native_retry_limit") in 0..5)
        // Re-parsing the text gives a separate object, so later edits to the catalog's JSONObject
        // do not reach values.
        values = JSONObject(constraints.toString())
    }
}
