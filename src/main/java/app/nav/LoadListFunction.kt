/*
 * Wraps the list view model's load call as a no-argument callback.
 */
package app.nav

import app.invite.ListViewModel

internal class LoadListFunction(
    private val vm: ListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
