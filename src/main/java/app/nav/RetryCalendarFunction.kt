/*
 * Wraps the view model's retryCalendar call as a no-argument function value.
 */
package app.nav

import app.calendar.CalendarViewModel

class RetryCalendarFunction(private val viewModel: CalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryCalendar()
}
