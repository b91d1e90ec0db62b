/*
 * Wraps CollectionUtils.loadMore as a no-argument callback that screens can pass on.
 */
package app.nav

import app.ui.wallet.CollectionUtils

class ListLoadMoreRef(private val utils: CollectionUtils) : () -> Unit {
    override fun invoke() {
        utils.loadMore()
    }
}
