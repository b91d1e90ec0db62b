/*
 * Wraps the invite view model's apply call as a no-argument callback.
 */
package app.nav

import app.invite.InviteViewModel

internal class ApplyFunction(
    private val vm: InviteViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.apply()
    }
}
