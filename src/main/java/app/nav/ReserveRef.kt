/*
 * A zero-argument callback that forwards each call to WelfareViewModel.retryReservation.
 */
package app.nav

import app.discover.WelfareViewModel

internal class ReserveRef(
    private val viewModel: WelfareViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retryReservation()
    }
}
