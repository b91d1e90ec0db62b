/*
 * Waits the configured splash loading timeout, then, unless the user dismissed the ad, reports
 * timeout and fails. Cancelling the coroutine during delay skips both.
 */
package ad.banner

import ads.core.AdOutcome
import app.model.AdDisplayConfig
import kotlinx.coroutines.delay

private suspend fun splashTimeoutCoroutine(
    accountInfo: AccountInfo,
    eventLogger: AdEventLogger?,
    callback: (AdOutcome) -> Unit
) {
    delay(AdDisplayConfig.splashLoadingTimeoutMs)
    if (!accountInfo.isUserDismissed) {
        eventLogger?.report("timeout")
        callback(AdOutcome.Failed("广告加载超时，请稍后再试"))
    }
}
