/*
 * Wraps the view model's consumeMessage call as a no-argument function value.
 */
package app.nav

import app.calendar.CalendarViewModel

class CalendarConsumeMessageFunction(private val viewModel: CalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeMessage()
}
