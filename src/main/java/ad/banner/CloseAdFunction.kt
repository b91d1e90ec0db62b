/*
 * Wraps an AdSessionGate registration as a function that closes it.
 */
package ad.banner

import ads.core.AdSessionGate

private class CloseAdFunction(private val registration: AdSessionGate.Registration) : () -> Unit {
    override fun invoke() {
        registration.close()
    }
}
