/*
 * Wraps OrderListViewModel.retryList as a plain () -> Unit callback.
 */
package app.nav

import app.ui.shop.OrderListViewModel

internal class RetryFunction(private val receiver: OrderListViewModel) : () -> Unit {
    override fun invoke() {
        receiver.retryList()
    }
}
