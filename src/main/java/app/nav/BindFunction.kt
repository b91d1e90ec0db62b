/*
 * Wraps InviteViewModel2.sendInvite in a no-argument callback, so callers need no view model reference.
 */
package app.nav

import app.invite.InviteViewModel2

typealias BindFunction = () -> Unit

fun createBindFunction(viewModel: InviteViewModel2): BindFunction {
    return { viewModel.sendInvite() }
}
