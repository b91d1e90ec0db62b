/*
 * Wraps the view model's load call as a no-argument function value.
 */
package app.nav

import app.calendar.CalendarViewModel

class LoadCalendarFunction(private val viewModel: CalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
