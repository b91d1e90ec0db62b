/*
 * The status each filter tab of the enrolments list asks the server for; tab 0 asks for all.
 */
package app.task

internal object AdLoader {
    val filterStatuses = listOf(null, "IN_PROGRESS", "SUBMITTED", "RETURNED", "APPROVED", "REJECTED")

    fun toQueryString(filter: Int): String? = filterStatuses.getOrNull(filter)
}
