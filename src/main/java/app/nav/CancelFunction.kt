package app.nav

import app.ui.task.EnrollmentViewModel

/**
 * Exposes EnrollmentViewModel.joinEnrollment as a plain () -> Unit callback value.
 */
internal class CancelFunction(private val receiver: EnrollmentViewModel) : () -> Unit {
    override fun invoke() {
        receiver.joinEnrollment()
    }
}
