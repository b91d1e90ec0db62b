/*
 * Wraps CollectionUtils.refresh as a no-argument callback that screens can invoke.
 */
package app.nav

import app.ui.wallet.CollectionUtils

class ListRefreshRef(private val utils: CollectionUtils) : () -> Unit {
    override fun invoke() {
        utils.refresh()
    }
}
