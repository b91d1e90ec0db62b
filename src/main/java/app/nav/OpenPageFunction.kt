/*
 * Adapts WelfareViewModel.checkClaim into a one-string-argument function object; invoke forwards its
 * argument unchanged through openPage.
 */
package app.nav

import app.discover.WelfareViewModel

internal class OpenPageFunction(
    private val target: WelfareViewModel,
) : (String) -> Unit {
    fun openPage(message: String) {
        target.checkClaim(message)
    }

    override fun invoke(message: String) {
        openPage(message = message)
    }
}
