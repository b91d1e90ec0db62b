/*
 * Paged records state with loading, more-pages and error flags.
 */
package app.ui.channel

import app.model.ChannelCommission

data class ChannelDay(
    val records: List<ChannelCommission> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null
)
