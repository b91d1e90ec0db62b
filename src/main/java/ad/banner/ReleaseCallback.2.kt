/*
 * Given a release reason, reports a cancelled event carrying that reason and delivers Interrupted,
 * so a released ad ends as interrupted rather than failed.
 */
package ad.banner

import ads.core.AdOutcome
import org.json.JSONObject

internal class ReleaseCallback(
    private val reporter: AdEventReporter?, /*事件汇报*/
    private val onResult: (AdOutcome) -> Unit /*结果回调*/
) : (String) -> Unit {
    override fun invoke(reason: String) {
        reporter?.report("cancelled", customInfo = JSONObject().put("release_reason", reason)) /*事件汇报*/
        onResult(AdOutcome.Interrupted()) /*结果回调*/
    }
}
