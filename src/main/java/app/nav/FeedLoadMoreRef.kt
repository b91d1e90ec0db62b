/*
 * Callable object that runs the invite view model's paged load.
 */
package app.nav

import app.invite.InviteViewModel

class FeedLoadMoreRef(private val viewModel: InviteViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
