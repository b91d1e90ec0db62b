/*
 * Waits the configured loading timeout, then reports a timeout and delivers Failed unless the
 * account already reports finished. Unlike the banner task, there is no deadline term.
 */
package ad.banner

import app.model.AdDisplayConfig
import ads.core.AdOutcome
import kotlinx.coroutines.delay

internal class InterstitialTimeoutTask(
    private val account: AccountInfo,
    private val reporter: AdEventReporter?,
    private val onResult: (AdOutcome) -> Unit,
) {
    suspend fun run() {
        delay(AdDisplayConfig.instance.adLoadingTimeoutMs)
        if (!account.isFinished()) {
            reporter?.report("timeout")
            onResult(AdOutcome.Failed("广告加载超时，请稍后再试"))
        }
    }
}
