/*
 * Holds one month's list of days together with its own loading flag and an optional error message.
 */
package app.ui.channel

internal data class ChannelMonth(
    val days: List<Any?> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
