/*
 * Immutable screen state for an invite detail view: load and refresh flags, the invite summary, a
 * paged invitee list, and separate error slots.
 */
package app.invite

import app.model.InviteMe
import app.model.InviteeDetail

data class InviteDetailState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val invite: InviteMe? = null,
    val invitees: List<InviteeDetail> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val moreError: String? = null,
    val summaryError: String? = null,
    val identified: Boolean = true,
)
