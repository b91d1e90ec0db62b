/*
 * Paging state for one leader's member list, where page 0 means no page has loaded yet.
 */
package app.ui.channel

import app.model.ChannelMember

data class ChannelBranch(
    val members: List<ChannelMember> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
