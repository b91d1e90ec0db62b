/*
 * Wraps the view model's refresh call as a no-argument function value.
 */
package app.nav

import app.calendar.CalendarViewModel

class CalendarRefreshFunction(private val viewModel: CalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
