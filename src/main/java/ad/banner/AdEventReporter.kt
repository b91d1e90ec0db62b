/*
 * Collects lifecycle events for one ad request on a slot and passes them to an ExecutionReporter
 * queue. uploadMaterial sends captured material for a content-risk check and tells the caller
 * whether to continue. report builds each event from timing, price, network and SDK metadata, the
 * latest material and the risk coverage, then enqueues it. lastMaterial, networkName and
 * riskCoverage persist between calls, so a check made before showing decides the coverage reported
 * on later events.
 */
package ad.banner

import android.os.SystemClock
import app.config.CurrencyUnit
import app.model.AdSlot
import app.model.AdDecider
import app.realtime.AdSession
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.reward.WMRewardInfo
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

internal class AdEventReporter(
    private val queue: ExecutionReporter,
    private val slot: AdSlot,
    private val owner: String,
    val startedAt: Long,
    val scene: String,
    val session: AdSession,
    val platformName: String,
    val timingSource: String,
    val guestAtCapture: Boolean?,
) {
    /**
     * Every event from this reporter shares this id. It is the slot's decisionId when that is
     * non-blank, otherwise a fresh UUID.
     */
    val requestId = slot.decisionId.takeUnless { it.isBlank() } ?: UUID.randomUUID().toString()
    /**
     * Maps the wall-clock startedAt onto the elapsedRealtime clock by subtracting how long ago it
     * was; a startedAt in the future counts as zero. For example, a start 1500 ms ago at elapsed
     * 10000 gives 8500, so elapsed_ms is unaffected by later wall-clock changes.
     */
    private val startElapsed = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
    /**
     * Holds the trackedKinds already sent, which makes them one-shot.
     */
    private val reportedKinds = mutableSetOf<String>()
    var failed = false; private set
    var shown = false; private set
    private var lastMaterial: JSONObject? = null
    private var riskCoverage: String? = null
    private var networkName: String? = null

    companion object {
        // Kinds that are reported at most once per reporter.
        private val trackedKinds = setOf(
            "refresh_observed", "requested", "loaded", "shown", "completed", "rewarded", "closed", "timeout", "cancelled",
        )
    }

    fun reportNativeAd(info: AdInfo?, data: WMNativeAdData?, done: (Boolean) -> Unit) {
        uploadMaterial(buildAdJson(info, data), info, done)
    }

    fun uploadMaterial(material: JSONObject, info: AdInfo?, done: (Boolean) -> Unit) {
        lastMaterial = material
        // Keeps the previous network name when info is null or its getter throws.
        networkName = runCatching { info?.networkName }.getOrNull() ?: networkName
        // Coverage defaults to "unavailable". Any action other than "block" allows the ad,
        // including a result with no action at all.
        queue.checkContent(owner, slot, requestId, networkName, material, done = { result ->
            riskCoverage = result.optString("coverage", "unavailable")
            val details = JSONObject().put("content_risk", result)
            report("risk_checked", details = details)
            val allow = result.optString("action") != "block"
            if (!allow) report("risk_blocked", details = JSONObject().put("content_risk", result))
            done(allow)
        })
    }

    /**
     * Synchronized so the shared state below is changed by one caller at a time.
     */
    @Synchronized
    fun report(
        kind: String,
        info: AdInfo? = null,
        error: WindMillError? = null,
        reward: WMRewardInfo? = null,
        details: JSONObject = JSONObject(),
    ) {
        // Any failure is swallowed, so recording never throws to the caller. Because runCatching
        // is inline, the return below exits record itself.
        runCatching {
            // A repeated tracked kind is dropped silently, while untracked kinds such as
            // risk_checked may repeat.
            if (kind in trackedKinds && !reportedKinds.add(kind)) return
            if (kind in setOf("load_failed", "show_failed", "size_rejected", "timeout", "no_fill")) failed = true
            if (kind == "shown") {
                shown = true
                // Frequency is counted only when this reporter's owner is the session's active
                // owner and the slot is not exempt.
                if (session.currentUserId() == owner && !slot.frequencyExempt) session.markShown(slot.code)
            }
            val hostAdType = slot.adType?.code.orEmpty()
            details.put("host_ad_type", hostAdType).put("timing_source", timingSource)
            val captured = buildAdJson(info)
            val identityChanged = lastMaterial?.optString("material_id") != captured.optString("material_id")
            val hasNewDisplayableContent = listOf("title", "description", "image_urls").any(captured::has)
            // length() > 1 means more than the source tag. buildAdJson without data falls back to
            // info.nativeAdData.
            if (captured.length() > 1 && (lastMaterial == null || identityChanged || hasNewDisplayableContent)) {
                // Material that changes at show time, after an earlier check, marks the coverage
                // after_show.
                if (kind == "shown" && lastMaterial != null && lastMaterial.toString() != captured.toString()) riskCoverage = "after_show"
                lastMaterial = captured
            }
            // This timing source overrides any coverage set earlier.
            if (timingSource == "sdk_refresh_callback") riskCoverage = "sdk_refresh_uncontrolled"
            // occurred_at is never earlier than startedAt, and elapsed_ms is clamped to the range
            // 0 through Int.MAX_VALUE.
            val event = JSONObject().put("event_id", UUID.randomUUID().toString()).put("request_id", requestId)
                .put("slot_code", slot.code).put("platform_code", slot.platformCode)
                .put("platform_name", platformName.takeIf { !it.isBlank() })
                .put("ad_type", hostAdType).put("is_guest_at_capture", guestAtCapture).put("scene", scene).put("app_version", CurrencyUnit.versionCode().toString())
                .put("started_at", Instant.ofEpochMilli(startedAt).toString())
                .put("occurred_at", Instant.ofEpochMilli(maxOf(startedAt, System.currentTimeMillis())).toString())
                .put("elapsed_ms", (SystemClock.elapsedRealtime() - startElapsed).coerceIn(0L, Int.MAX_VALUE.toLong())).put("kind", kind)
            // Starts with the last known network name; info below replaces it.
            event.put("network", networkName)
            // When a getter or JSONObject parse throws, values already put stay, and the
            // exception's class name is recorded as metadata_error.
            runCatching {
                info?.let { source ->
                networkName = source.networkName?.take(128) ?: networkName
                event.put("network", networkName).put("network_slot", source.networkPlacementId?.take(128))
                    .put("load_id", source.loadId?.take(128)).put("currency", source.currency?.take(16))
                // Written only for a non-negative decimal with at most 20 digits and 6 fractional
                // digits. For example, "123.45" is kept, while "-1" or "abc" leaves ecpm out.
                source.geteCPM()?.toBigDecimalOrNull()?.takeIf { value ->
                    value.signum() >= 0 && value.precision() <= 20 && value.scale() <= 6
                }?.let { cents ->
                    event.put("ecpm", cents.toPlainString())
                        .put("price_unit", "fen_per_mille")
                        .put("price_source", "tobid_sdk")
                }
                // Raw SDK fields go into details uncut, while the event holds only the bounded
                // copies.
                details.put("sdk_user_id", source.userId).put("ad_type", source.adType)
                    .put("network_ad_type", source.network_adType).put("waterfall_id", source.aggreWaterfallId)
                    .put("ad_source_index", source.adSourceIndex.toInt())
                    .put("reward_timing", source.reward_timing).put("native_ad_source", source.isNativeAdSource)
                    .put("third_mediation_bidding_type", source.thirdMediationBiddingType).put("network_id", source.networkId)
                    .put("placement_id", source.placementId).put("eCPM_original", source.geteCPM()).put("bid_type", source.bidType)
                    .put("group_id", source.groupId).put("rule_id", source.ruleId).put("ab_flag", source.abFlag)
                    .put("is_header_bidding", source.isHeaderBidding).put("load_priority", source.loadPriority)
                    .put("play_priority", source.playPriority).put("scene", source.scene).put("options", source.options?.let(::JSONObject))
                    .put("network_options", source.netWorkOptions).put("saas_channel_info", source.saasChannelInfo?.let(::JSONObject))
                    .put("pecpm", source.pecpm).put("third_mediation_name", source.thirdMediationName)
                    .put("third_mediation_slot_id", source.thirdMediationSlotId).put("third_mediation_price", source.thirdMediationPrice)
                source.nativeAdData?.let { native ->
                    details.put("title", native.title).put("description", native.desc).put("icon_url", native.iconUrl)
                        .put("image_urls", JSONArray(native.imageList?.map { it.imageUrl } ?: emptyList<String>())).put("cta_text", native.ctaText)
                    native.appInfo?.let { app -> details.put("app_name", app.appName).put("app_package", app.appPackageName).put("developer_name", app.developerName) }
                }
                }
            }.onFailure { details.put("metadata_error", it.javaClass.simpleName) }
            error?.let {
                // The event gets the error code as a string, and details gets the full error.
                event.put("error_code", it.errorCode.toString())
                details.put("error_code", it.errorCode).put("extra_error_code", it.extraErrorCode).put("error_message", it.message)
            }
            reward?.let { event.put("trans_id", it.trans_id?.take(128)); details.put("reward_user_id", it.user_id).put("reward", it.isReward).put("trans_id", it.trans_id).put("third_trans_id", it.third_trans_id).put("custom_data", it.customData?.let(::JSONObject)) }
            // Parsing a string copy means captured_at never alters the stored lastMaterial.
            // Coverage falls back to after_show for shown events and to unavailable otherwise.
            event.put("content", JSONObject((lastMaterial ?: captured).toString()).put("captured_at", Instant.now().toString()))
                .put("risk_coverage", riskCoverage ?: if (kind == "shown") "after_show" else "unavailable")
            details.put("platform_code", slot.platformCode)
            // Details are bounded by the queue before being stored as raw.
            val raw = queue.truncateResponse(details)
            event.put("raw", raw)
            // Shown events on welfare slots, checked with this reporter's scene, are also tracked
            // as pending before the usual enqueue.
            if (kind == "shown" && AdDecider.isWelfareSlot(slot.copy(scene = scene))) queue.trackPending(owner, event)
            queue.enqueue(owner, event, hostAdType, slot.platformCode)
        }
    }
}
