/*
 * Adapts an InviteViewModel2 into a plain callback that forwards each code to onPhoneInput.
 */
package app.nav

import app.invite.InviteViewModel2

typealias ChangeCodeFunction = (String) -> Unit

fun createChangeCodeFunction(viewModel: InviteViewModel2): ChangeCodeFunction {
    return { code -> viewModel.onPhoneInput(code) }
}
