/*
 * When invoked with a release reason, reports a cancelled event carrying that reason and delivers
 * an Interrupted outcome, whatever the reason text is.
 */
package ad.banner

import ads.core.AdOutcome
import org.json.JSONObject

internal class InterstitialReleaseCallback(
    private val reporter: AdEventReporter?,
    private val onResult: (AdOutcome) -> Unit,
) : (String) -> Unit {

    override fun invoke(reason: String) {
        reporter?.report(
            "cancelled",
            details = JSONObject().put("release_reason", reason),
        )
        onResult(AdOutcome.Interrupted())
    }
}
