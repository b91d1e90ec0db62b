/*
 * Wraps InviteViewModel2.clearAccount in a no-argument callback, so callers need no view model
 * reference.
 */
package app.nav

import app.invite.InviteViewModel2

typealias LogoutFunction = () -> Unit

fun createLogoutFunction(viewModel: InviteViewModel2): LogoutFunction {
    return { viewModel.clearAccount() }
}
