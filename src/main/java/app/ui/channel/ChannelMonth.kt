/*
 * Holds one month's list of days together with its own loading flag and an optional error message.
 */
package app.ui.channel

import app.model.ChannelCommissionPeriod

data class ChannelMonth(
    val days: List<ChannelCommissionPeriod> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
