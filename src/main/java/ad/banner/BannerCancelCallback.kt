/*
 * Handles cancellation of a banner request. When invoked with the cancellation cause, it reports a
 * cancelled event carrying the host container's size, attachment and visibility, plus whether the
 * SDK shown callback had fired. It then releases the container.
 */
package ad.banner

import ads.core.BannerContainer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class BannerCancelCallback(
    private val reporter: AdEventReporter?,
    private val sdkShown: Ref.BooleanRef,
    private val container: BannerContainer,
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        reporter?.report(
            "cancelled",
            details = JSONObject()
                .put("reason", "request_owner_cancelled")
                .put("cancellation_type", cause?.javaClass?.simpleName)
                .put("sdk_shown_callback", sdkShown.element)
                .put("host_width_px", container.width)
                .put("host_height_px", container.height)
                .put("host_attached", container.isAttachedToWindow)
                .put("host_shown", container.isShown)
        )
        // Release comes after the report, so every reported field is read before release() runs.
        container.release()
    }
}
