/*
 * Forwards an outcome only when accountInfo.tryFinish() returns true; otherwise the outcome is
 * dropped.
 */
package ad.banner

import ads.core.AdOutcome

private class SplashResultForwarder(
    private val accountInfo: AccountInfo,
    private val callback: (AdOutcome) -> Unit
) : (AdOutcome) -> Unit {
    override fun invoke(result: AdOutcome) {
        if (accountInfo.tryFinish()) callback(result)
    }
}
