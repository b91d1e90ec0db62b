/*
 * Wraps the list view model's loadMore call as a no-argument callback.
 */
package app.nav

import app.invite.ListViewModel

internal class LoadMoreFunction(
    private val vm: ListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.loadMore()
    }
}
