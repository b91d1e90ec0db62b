/*
 * Callable object that runs the invite view model's refresh.
 */
package app.nav

import app.invite.InviteViewModel

class FeedRefreshRef(private val viewModel: InviteViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
