/*
 * Forwards a month offset, unchanged, to the view model's shiftMonth call.
 */
package app.nav

import app.calendar.CalendarViewModel

class ShiftMonthFunction(private val viewModel: CalendarViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) = viewModel.shiftMonth(delta)
}
