/*
 * The date list helper under the short name the gift card calls: a participation's check-in dates
 * as the card lists them, each one its calendar date.
 */
package e5

import app.util.DateFormatter

object a0_2 {
    fun D0(dates: List<String>): List<String> = dates.map(DateFormatter::formatDate)
}
