/*
 * A zero-argument callback that forwards each call to PhoneBindViewModel.consumeMessage.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class ConsumeMessageRef(
    private val viewModel: PhoneBindViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.consumeMessage()
    }
}
