package app.checkin

/** Month arithmetic of the sign-in calendar. */
object CalendarMath {
    /** The year and month [months] months from [year]-[month], e.g. (2026, 1, -1) gives (2025, 12). */
    fun shift(year: Int, month: Int, months: Int): Pair<Int, Int> {
        val index = year * 12 + (month - 1) + months
        return Math.floorDiv(index, 12) to Math.floorMod(index, 12) + 1
    }
}
