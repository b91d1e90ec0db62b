/*
 * The date list helper the gift card calls: a participation's check-in dates as the card lists
 * them, each one its calendar date.
 */
package e5

import app.util.DateFormatter

object CheckInDates {
    fun format(dates: List<String>): List<String> = dates.map(DateFormatter::formatDate)
}
