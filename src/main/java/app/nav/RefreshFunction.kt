/*
 * Wraps InviteViewModel2.refresh in a no-argument callback, so callers need no view model
 * reference.
 */
package app.nav

import app.invite.InviteViewModel2

typealias RefreshFunction = () -> Unit

fun createRefreshFunction(viewModel: InviteViewModel2): RefreshFunction {
    return { viewModel.refresh() }
}
