/*
 * Forwards an outcome only if this call closes the session, so later outcomes are dropped.
 */
package ad.banner

import ads.core.AdOutcome

internal class ResultForwarder(
    private val session: AdSession, /*广告会话*/
    private val onResult: (AdOutcome) -> Unit, /*结果回调*/
) : (AdOutcome) -> Unit {
    override fun invoke(outcome: AdOutcome) {
        if (!session.close()) return /*如果会话此前已关闭，则不转发结果*/
        onResult(outcome)
    }
}
