/*
 * Reads the server's ISO-8601 times and formats them for display. Times are shown, and business
 * days are counted, in Beijing time, the zone the server's days are kept in. Text that is no
 * time is shown as it came, and a null time as an empty string.
 */
package app.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object DateFormatter {
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone)
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)
    private val short = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(zone)
    private val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)

    /** An ISO-8601 time with an offset, or a local one taken as Beijing time; null otherwise. */
    fun parseInstant(text: String?): Instant? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            OffsetDateTime.parse(value).toInstant()
        } catch (e: DateTimeParseException) {
            try {
                LocalDateTime.parse(value).atZone(zone).toInstant()
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    /** The Beijing date of a time, or a plain `yyyy-MM-dd` date as it is. */
    fun parseDate(text: String?): LocalDate? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            LocalDate.parse(value)
        } catch (e: DateTimeParseException) {
            parseInstant(value)?.atZone(zone)?.toLocalDate()
        }
    }

    /** `MM-dd HH:mm`. */
    fun format(text: String?): String = parseInstant(text)?.let(short::format) ?: text.orEmpty()

    /** `yyyy-MM-dd`. */
    fun formatDate(text: String?): String = parseDate(text)?.toString() ?: text.orEmpty()

    /** `yyyy-MM-dd HH:mm`. */
    fun formatDateTime(text: String?): String = parseInstant(text)?.let(dateTime::format) ?: text.orEmpty()

    /** `HH:mm`. */
    fun formatTime(text: String?): String = parseInstant(text)?.let(time::format) ?: text.orEmpty()

    /** The business day of [millis] as `yyyy-MM-dd`, the key of per-day counters. */
    fun businessDayKey(millis: Long): String = day.format(Instant.ofEpochMilli(millis))
}
