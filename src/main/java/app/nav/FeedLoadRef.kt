/*
 * Callable object that runs the invite view model's load.
 */
package app.nav

import app.invite.InviteViewModel

class FeedLoadRef(private val viewModel: InviteViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
