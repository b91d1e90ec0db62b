package app.nav

import app.ui.task.EnrollmentViewModel

/**
 * Exposes EnrollmentViewModel.cancel as a plain () -> Unit callback value.
 */
internal class CancelFunction(private val receiver: EnrollmentViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
