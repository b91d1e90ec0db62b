/*
 * Describes a channel screen as one immutable value: profile, member and leader lists, commission
 * months with per-month days and per-day records, search, paging, and an optional editor with its
 * save state.
 */
package app.ui.channel

import androidx.compose.runtime.State
import app.model.ChannelCommissionPeriod
import app.model.ChannelLeader
import app.model.ChannelMember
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
    val members: List<ChannelMember> = emptyList(),
    val leaders: List<ChannelLeader> = emptyList(),
    val commissionMonths: List<ChannelCommissionPeriod> = emptyList(),
    val monthDays: Map<String, ChannelMonth> = emptyMap(),
    val dayRecords: Map<String, ChannelDay> = emptyMap(),
    val openMonths: Set<String> = emptySet(),
    val openDays: Set<String> = emptySet(),
    val keyword: String = "",
    val showCommissions: Boolean = false,
    val page: Int = 0,
    val hasMore: Boolean = false,
    val branches: Map<String, ChannelBranch> = emptyMap(),
    val expanded: Set<String> = emptySet(),
    val error: String? = null,
    val moreError: String? = null,
    val editor: ChannelEditor? = null,
    val saving: Boolean = false,
    val editError: String? = null,
    val notice: String? = null
) {
    // The names ChannelContent reads this state by.
    val query: String get() = keyword
    val initialLoading: Boolean get() = loading && profile == null
    val errorMessage: String? get() = error
    val totalCount: Int get() = members.size
    val expandedLeaderIds: Set<String> get() = expanded
    val branchPages: Map<String, ChannelBranch> get() = branches
    val loadMoreError: String? get() = moreError
    val editorError: String? get() = editError
}

/** ChannelContent's state is the one AgentViewModel keeps. */
typealias ChannelUiState = ChannelState

/** Loaded once a profile is on the page; the branch pages under the screen's name. */
fun State<ChannelState>.isLoaded(): Boolean = value.profile != null
val State<ChannelState>.channelBranches: Map<String, ChannelBranch> get() = value.branches
