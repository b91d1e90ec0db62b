/*
 * Number texts: formatPlain groups digits in threes with commas, formatWan shows values of ten
 * thousand or more in units of 万 with up to two decimals (truncated), and the range helpers join
 * two ends with an en dash. Each is callable as an extension (1234.formatPlain()) and as a plain
 * function (formatPlain(1234)).
 */
@file:JvmName("NumberFormat")

package app.ui.components

import kotlin.math.abs

fun Int.formatPlain(): String = toLong().formatPlain()

fun Long.formatPlain(): String = formatWithCommas()

fun Int.formatWithCommas(): String = toLong().formatWithCommas()

// Groups the digits in threes from the right, separated by commas; the sign is put back in front.
fun Long.formatWithCommas(): String {
    val negative = this < 0
    val grouped = toString().removePrefix("-").reversed().chunked(3).joinToString(",").reversed()
    return if (negative) "-$grouped" else grouped
}

fun Int.formatWan(): String = toLong().formatWan()

// Values strictly between -10000 and 10000 take the plain path, so 9999 gives 9,999 and 10000
// gives 1万; 123456 gives 12.34万 and 120000 gives 12万.
fun Long.formatWan(): String {
    if (this > -10000L && this < 10000L) return formatPlain()
    val wan = abs(this / 10000)
    val frac = abs((this % 10000) / 100)
    val sign = if (this < 0) "-" else ""
    val whole = if (wan >= 10000) wan.formatWithCommas() else wan.toString()
    val decimals = if (frac == 0L) "" else "." + frac.toString().padStart(2, '0').trimEnd('0')
    return sign + whole + decimals + "\u4e07"
}

@JvmName("formatPlainOf")
fun formatPlain(value: Int): String = value.formatPlain()

@JvmName("formatPlainOf")
fun formatPlain(value: Long): String = value.formatPlain()

@JvmName("formatWanOf")
fun formatWan(value: Int): String = value.formatWan()

@JvmName("formatWanOf")
fun formatWan(value: Long): String = value.formatWan()

/** A null end yields only the start; otherwise both ends in 万 units joined with an en dash. */
fun formatRangeWan(start: Int, end: Int?): String =
    if (end != null) start.formatWan() + "–" + end.formatWan() else start.formatWan()

/** A null end yields only the start; otherwise both ends comma-grouped joined with an en dash. */
fun formatRange(start: Int, end: Int?): String =
    if (end != null) start.formatPlain() + "–" + end.formatPlain() else start.formatPlain()
