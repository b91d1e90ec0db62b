/*
 * Wraps the view model's sign call as a no-argument function value.
 */
package app.nav

import app.calendar.CalendarViewModel

class SignFunction(private val viewModel: CalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.sign()
}
