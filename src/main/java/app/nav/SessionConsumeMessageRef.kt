/*
 * A zero-argument callback that forwards each call to HomeViewModel.consumeMessage.
 */
package app.nav

import app.discover.HomeViewModel

internal class SessionConsumeMessageRef(
    private val viewModel: HomeViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.consumeMessage()
    }
}
