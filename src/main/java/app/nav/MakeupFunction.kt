/*
 * Passes a date string unchanged to the view model's makeup call.
 */
package app.nav

import app.calendar.CalendarViewModel

class MakeupFunction(private val viewModel: CalendarViewModel) : (String) -> Unit {
    override fun invoke(date: String) = viewModel.makeup(date)
}
