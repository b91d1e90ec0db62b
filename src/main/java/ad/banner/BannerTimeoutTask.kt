/*
 * Enforces a banner load timeout as a suspend task. It waits until the deadline plus the
 * configured loading timeout. If the shared done flag is still false at that point, it reports a
 * timeout with host and creative sizes, delivers a Failed outcome and releases the container.
 */
package ad.banner

import android.os.SystemClock
import app.model.AdDisplayConfig
import ads.core.AdOutcome
import ads.core.BannerContainer
import com.windmill.sdk.banner.WMBannerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class BannerTimeoutTask(
    private val deadlineMs: Long,
    private val done: Ref.BooleanRef,
    private val reporter: AdEventReporter?,
    private val sdkShown: Ref.BooleanRef,
    private val container: BannerContainer,
    private val creative: WMBannerView,
    private val onResult: (AdOutcome) -> Unit,
) {

    suspend fun run() {
        // The time left to deadlineMs is clamped at zero, so a deadline that has already passed
        // still waits the full loading timeout. For example, a deadline 300 ms ahead plus a 5000
        // ms timeout waits 5300 ms, and a deadline 200 ms past waits 5000 ms.
        val waitMs = (deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L) +
            AdDisplayConfig.instance.adLoadingTimeoutMs
        delay(waitMs)
        // done is only read here, never set.
        if (!done.element) {
            reporter?.report(
                "timeout",
                extra = JSONObject()
                    .put("sdk_shown_callback", sdkShown.element)
                    .put("host_width_px", container.width)
                    .put("host_height_px", container.height)
                    .put("creative_width_px", creative.width)
                    .put("creative_height_px", creative.height)
                    .put("host_attached", container.isAttachedToWindow)
                    .put("host_shown", container.isShown)
            )
            onResult(AdOutcome.Failed("广告加载超时，请稍后再试"))
            container.release()
        }
    }
}
