/*
 * Holds the invite screen's state: invite details, a paged invitee list with per-day counts, and
 * separate error fields for the first load and for later pages.
 */
package app.invite

import app.model.InviteMe

data class InviteState(
    val loading: Boolean = true,
    val invite: InviteMe? = null,
    val identified: Boolean = false,
    val invitees: List<InviteURecord> = emptyList(),
    val dailyCounts: Map<String, Int> = emptyMap(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val recordsError: String? = null,
    val moreError: String? = null,
    val blocked: Boolean = false,
    val error: String? = null
)
