/*
 * Describes a channel screen as one immutable value: profile, member and leader lists, commission
 * months with per-month days and per-day records, search, paging, and an optional editor with its
 * save state.
 */
package app.ui.channel

import app.model.ChannelProfile

/**
 * Defaults describe a first load in progress: loading is true, every collection is empty, page is
 * zero, and no profile, editor, error or notice is set.
 */
data class ChannelState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val profile: ChannelProfile? = null,
    val members: List<Any?> = emptyList(),
    val leaders: List<Any?> = emptyList(),
    val commissionMonths: List<Any?> = emptyList(),
    val monthDays: Map<Any?, Any?> = emptyMap(),
    val dayRecords: Map<Any?, Any?> = emptyMap(),
    val openMonths: Set<Any?> = emptySet(),
    val openDays: Set<Any?> = emptySet(),
    val keyword: String = "",
    val showCommissions: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val branches: Map<Any?, Any?> = emptyMap(),
    val expanded: Set<Any?> = emptySet(),
    val error: String? = null,
    val moreError: String? = null,
    val editor: ChannelEditor? = null,
    val saving: Boolean = false,
    val editError: String? = null,
    val notice: String? = null
)
