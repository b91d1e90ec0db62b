/*
 * Wraps OrderListViewModel.loadMore as a plain () -> Unit callback.
 */
package app.nav

import app.ui.shop.OrderListViewModel

internal class LoadMoreFunction(private val receiver: OrderListViewModel) : () -> Unit {
    override fun invoke() {
        receiver.loadMore()
    }
}
