package app.checkin

import app.model.SignInCalendar
import app.model.SignInStatus

/**
 * Immutable snapshot of the sign-in screen: load and refresh flags, status, calendars, and
 * progress and errors for signing and make-up. The viewed year and month are nullable and fall
 * back to currentYear and currentMonth.
 */
data class SignInState(
    val currentCalendar: SignInCalendar? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val status: SignInStatus? = null,
    val calendar: SignInCalendar? = null,
    val year: Int? = null,
    val month: Int? = null,
    val currentYear: Int = 0,
    val currentMonth: Int = 0,
    val isCalendarLoading: Boolean = false,
    val calendarError: String? = null,
    val isSigning: Boolean = false,
    val makingUpDate: String? = null,
    val makeupErrorDate: String? = null,
    val makeupError: String? = null,
    val loadError: String? = null,
    val message: String? = null,
) {
    // 未选年份时视为当前月；否则年、月都需与当前一致
    val isYearMonthCurrent: Boolean
        get() {
            val loadedYear = year ?: return true
            // With year set but month null, the Int comparison fails, so the month is not current.
            return loadedYear == currentYear && month == currentMonth
        }

    fun getMonthOrCurrent(): Int {
        return month ?: currentMonth
    }

    fun getYearOrCurrent(): Int {
        return year ?: currentYear
    }
}
