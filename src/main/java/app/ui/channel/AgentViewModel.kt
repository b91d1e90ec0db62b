/*
 * Holds the state of a channel screen in one Compose state value and changes it only through
 * update, rebuilding it with copy on every step. Every load runs in a supervisor scope and is
 * tagged with requestCounter, and a result is dropped if the counter or the stored session moved
 * on in the meantime. reloadState loads the profile and tree first, then page one of members or
 * commissions, then nested data: branch members, month day lists and day records. A 401 or 403
 * from any call clears the whole state and cancels all running loads, and a session change from
 * storage does the same.
 */
package app.ui.channel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.Rates
import app.net.ApiException
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AgentViewModel(
    private val container: AppServices
) : ViewModel() {
    internal val state = mutableStateOf(ChannelState())
    private var sessionId = container.storage.sessionId()
    private var requestCounter = 0
    /**
     * A child of the view model's job, so cancelChildren stops every running load without touching
     * viewModelScope or the session collector running there, and as a SupervisorJob one failed
     * load does not cancel its siblings.
     */
    private val supervisorJob = SupervisorJob(viewModelScope.coroutineContext[Job])
    private val scope = CoroutineScope(viewModelScope.coroutineContext + supervisorJob)

    val uiState: ChannelState get() = state.value

    init {
        viewModelScope.launch {
            // When the session changes, the counter bump and the cancel together make sure no
            // older result can still land, and the state starts fresh before any reload.
            container.storage.sessionFlow().collect { newSessionId ->
                if (newSessionId != sessionId) {
                    sessionId = newSessionId
                    requestCounter++
                    supervisorJob.cancelChildren()
                    update(ChannelState(loading = false))
                    // A reload happens only when storage reports a pending session; otherwise the
                    // screen stays empty after the reset.
                    if (container.storage.pendingSession() != null) reloadState()
                }
            }
        }
        // The first load starts as soon as the view model exists.
        reloadState()
    }

    // A result only applies while its request and the session it was made in are still the latest.
    private fun isCurrentRequest(id: Int) = id == requestCounter && sessionId == container.storage.sessionId()

    private fun update(newState: ChannelState) { state.value = newState }

    /**
     * Starts a full reload unless one is already running or a save is in progress; the
     * pre-increment makes every load still in flight stale.
     */
    fun reloadState() {
        val current = state.value
        if (current.busy || current.saving) return
        val requestId = ++requestCounter
        val hasProfile = current.profile != null
        // With a profile on screen the old data stays visible as refreshing; without one the
        // screen shows full loading. Nested loading flags are cleared because the loads that set
        // them will now be discarded.
        update(current.copy(
            loading = !hasProfile, busy = true, refreshing = hasProfile,
            monthDays = current.monthDays.mapValues { (_, month) -> month.copy(loading = false) },
            dayRecords = current.dayRecords.mapValues { (_, day) -> day.copy(loading = false) },
            branches = current.branches.mapValues { (_, branch) -> branch.copy(loading = false) },
            error = null, moreError = null
        ))
        scope.launch {
            // Profile and tree are fetched in parallel, but the profile is checked first so that
            // its error takes precedence.
            val profileJob = async { container.channelService.fetchChannelProfile() }
            val treeJob = async { container.channelService.fetchChannelTree() }
            val profileResult = profileJob.await()
            if (!isCurrentRequest(requestId)) return@launch
            if (profileResult is LoadResult.Failure) {
                // The tree is not needed once the profile has failed.
                treeJob.cancel()
                applyResult(profileResult.error)
                return@launch
            }
            val treeResult = treeJob.await()
            if (!isCurrentRequest(requestId)) return@launch
            if (treeResult is LoadResult.Failure) {
                applyResult(treeResult.error)
                return@launch
            }
            // Only narrows both results to Success so that their values can be read.
            if (profileResult !is LoadResult.Success || treeResult !is LoadResult.Success) return@launch
            val profile = profileResult.value
            val tree = treeResult.value
            // The agent's own entry in the tree is never treated as a branch.
            val branches = tree.filter { it.userId != profile.userId }
            val previous = state.value
            // Same account keeps the still existing expanded branches, otherwise only the first one opens.
            val expanded = if (
                previous.profile?.userId == profile.userId &&
                previous.profile?.role == profile.role
            ) {
                previous.expanded intersect branches.map { it.id }.toSet()
            } else branches.take(1).map { it.id }.toSet()
            // Nested month, day and branch data is dropped, so it is fetched again for the new
            // profile.
            update(previous.copy(
                loading = false, busy = true, refreshing = false,
                profile = profile, leaders = tree, monthDays = emptyMap(),
                dayRecords = emptyMap(), branches = emptyMap(), expanded = expanded
            ))
            // Suspends until page one is in state, so the expanded set read next is the one just
            // stored.
            fetchItems(1, requestId)
            val next = state.value
            // Branch members are loaded only in the member view with no keyword, the same
            // condition under which fetchItems loads the tree.
            if (isCurrentRequest(requestId) && !next.showCommissions && next.keyword.isBlank()) {
                next.expanded.forEach { addMember(it) }
            }
        }
    }

    /**
     * Saves rates for the open editor; it needs an agent profile, no save already running and an
     * unchanged session.
     */
    fun onRatesUpdated(rates: Rates) {
        val currentEditor = state.value.editor ?: return
        if (state.value.saving) return
        if (state.value.profile?.role != "AGENT" || sessionId != container.storage.sessionId()) return
        update(state.value.copy(saving = true, editError = null))
        // The counter is not bumped, so a session change or auth reset during the save makes its
        // result stale.
        val requestId = requestCounter
        scope.launch {
            // An editor with a leaderId updates that leader; otherwise its userId is promoted to
            // leader with the given rates.
            val result = currentEditor.leaderId?.let { container.channelService.updateLeaderRates(it, rates) }
                ?: container.channelService.addLeader(currentEditor.userId ?: return@launch, rates)
            if (!isCurrentRequest(requestId)) return@launch
            when (result) {
                is LoadResult.Failure -> {
                    // Auth errors reset the whole screen; other errors keep the editor open and
                    // show the message inside it.
                    if (result.error.code in listOf(401, 403)) applyResult(result.error)
                    else update(state.value.copy(saving = false, editError = ErrorMessages.messageFor(result.error)))
                }
                is LoadResult.Success -> {
                    // The notice tells a promotion (userId set) apart from a rates update, and the
                    // reload then shows the new rates.
                    update(state.value.copy(editor = null, saving = false, notice = if (currentEditor.userId != null) "已设为团长" else "返佣点数已保存"))
                    reloadState()
                }
            }
        }
    }

    /**
     * Expanding or collapsing works only for an agent, with no keyword and no save running, and
     * only on tree entries other than the agent.
     */
    fun toggleMember(id: String) {
        val current = state.value
        if (current.saving || current.keyword.isNotBlank()) return
        val profile = current.profile ?: return
        if (profile.role != "AGENT") return
        current.leaders.firstOrNull { it.id == id && it.userId != profile.userId } ?: return
        val collapsing = id in current.expanded
        update(current.copy(expanded = if (collapsing) current.expanded - id else current.expanded + id))
        // Members are fetched only on the first expand; a branch that already has a page keeps its
        // list.
        if (!collapsing && (current.branches[id]?.page ?: 0) == 0) addMember(id)
    }

    /**
     * Opens or closes a day; the key must belong to a month whose days are already loaded.
     */
    fun toggleKey(key: String) {
        val current = state.value
        if (current.profile == null || !current.showCommissions) return
        current.monthDays.values.firstOrNull { month -> month.days.any { it.key == key } } ?: return
        val closing = key in current.openDays
        update(state.value.copy(openDays = if (closing) current.openDays - key else current.openDays + key))
        // A day's records are fetched only the first time it opens.
        if (!closing && current.dayRecords[key] == null) addPending(key)
    }

    /**
     * Opens or closes a commission month, fetching its days the first time it opens.
     */
    fun toggleAssigned(key: String) {
        val current = state.value
        if (current.profile == null || !current.showCommissions) return
        current.commissionMonths.firstOrNull { it.key == key } ?: return
        val closing = key in current.openMonths
        update(state.value.copy(openMonths = if (closing) current.openMonths - key else current.openMonths + key))
        if (!closing && current.monthDays[key] == null) requestItem(key)
    }

    fun clearSelection() { update(state.value.copy(openMonths = emptySet(), openDays = emptySet())) }

    /**
     * Closes the editor and its error, but never while a save is running.
     */
    fun clearError() {
        val current = state.value
        if (!current.saving) update(current.copy(editor = null, editError = null))
    }

    /**
     * Opens the rates editor for an existing leader, filled with that leader's current rates; the
     * agent cannot edit their own entry.
     */
    fun setLeader(leader: ChannelLeader) {
        if (sessionId != container.storage.sessionId()) return
        val current = state.value
        if (current.profile?.role != "AGENT") return
        if (leader.userId == current.profile?.userId || current.busy || current.saving) return
        update(current.copy(
            editor = ChannelEditor(leader.name, leaderId = leader.id, rates = leader.rates),
            editError = null
        ))
    }

    /**
     * Opens a promotion editor for a plain member that the data marks as promotable.
     */
    fun onMemberJoined(member: ChannelMember) {
        if (sessionId != container.storage.sessionId()) return
        val current = state.value
        if (current.profile?.role != "AGENT" || member.role != "MEMBER" || !member.canPromote || current.busy || current.saving) return
        update(current.copy(
            editor = ChannelEditor(member.username, userId = member.id),
            editError = null
        ))
    }

    /**
     * A 401 or 403 is handled like a lost session: newer counter, all loads cancelled, empty state
     * with only the message. For other errors appendMode keeps the main error and the list, and
     * only sets moreError, so a failed page 2 leaves page 1 on screen.
     */
    private fun applyResult(error: ApiException, appendMode: Boolean = false) {
        if (error.code in listOf(401, 403)) {
            requestCounter++
            supervisorJob.cancelChildren()
            update(ChannelState(loading = false, error = ErrorMessages.messageFor(error)))
            return
        }
        val current = state.value
        update(current.copy(
            loading = false, busy = false, refreshing = false,
            error = if (appendMode) current.error else ErrorMessages.messageFor(error),
            moreError = if (appendMode) ErrorMessages.messageFor(error) else null
        ))
    }

    /**
     * Loads one page in the current mode. Page 1 replaces the list, and later pages are appended
     * with duplicates by id or key removed.
     */
    private suspend fun fetchItems(page: Int, requestId: Int) {
        val current = state.value
        if (!current.showCommissions) {
            val keyword = current.keyword
            // Agents with no keyword get the tree-based member list; a keyword search does not.
            val fromTree = current.profile?.role == "AGENT" && keyword.isBlank()
            val result = container.channelService.fetchChannelMembers(page, query = keyword, directOnly = fromTree)
            if (!isCurrentRequest(requestId)) return
            when (result) {
                is LoadResult.Failure -> applyResult(result.error, page > 1)
                is LoadResult.Success -> update(state.value.copy(
                    loading = false, busy = false, refreshing = false,
                    members = if (page == 1) result.value.items else (state.value.members + result.value.items).distinctBy { it.id },
                    page = page, hasMore = result.value.hasMore,
                    error = null, moreError = null
                ))
            }
        } else {
            val result = container.channelService.fetchCommissions(page)
            if (!isCurrentRequest(requestId)) return
            when (result) {
                is LoadResult.Failure -> applyResult(result.error, page > 1)
                is LoadResult.Success -> {
                    val latest = state.value
                    val merged = if (page == 1) result.value.items else (latest.commissionMonths + result.value.items).distinctBy { it.key }
                    // A fresh page 1 keeps only the open months that still exist, and later pages
                    // leave the open set as it is.
                    val kept = if (page == 1) latest.openMonths intersect merged.map { it.key }.toSet() else latest.openMonths
                    // The first month opens on its own only when no months were loaded before, so
                    // a reload keeps the user's choice.
                    val autoMonth = if (page == 1 && latest.commissionMonths.isEmpty()) merged.firstOrNull()?.key else null
                    update(latest.copy(
                        loading = false, busy = false, refreshing = false,
                        commissionMonths = merged, page = page, hasMore = result.value.hasMore,
                        openMonths = kept + listOfNotNull(autoMonth),
                        error = null, moreError = null
                    ))
                    // Every month that stays open gets its day list fetched again, since search
                    // and reload cleared monthDays.
                    if (page == 1) state.value.openMonths.forEach(::requestItem)
                }
            }
        }
    }

    /**
     * Loads the day list of a month that has been loaded, unless a load for it is already running.
     */
    fun requestItem(key: String) {
        val current = state.value
        if (current.profile == null || !current.showCommissions) return
        current.commissionMonths.firstOrNull { it.key == key } ?: return
        val existing = current.monthDays[key]
        if (existing?.loading == true) return
        val requestId = requestCounter
        update(current.copy(
            monthDays = current.monthDays + (key to ChannelMonth(existing?.days ?: emptyList(), loading = true))
        ))
        scope.launch {
            val result = container.channelService.fetchCommissions(month = key)
            if (!isCurrentRequest(requestId)) return@launch
            when (result) {
                is LoadResult.Failure -> if (result.error.code in listOf(401, 403)) applyResult(result.error)
                else update(state.value.copy(monthDays = state.value.monthDays + (key to ChannelMonth(
                    existing?.days ?: emptyList(),
                    error = ErrorMessages.messageFor(result.error)
                ))))
                is LoadResult.Success -> {
                    val days = result.value.items
                    // The first day opens on its own only the first time the month loads, while
                    // the month is open and no open day key starts with the month key.
                    val autoDay = if (existing == null && key in state.value.openMonths && state.value.openDays.none { it.startsWith(key) }) days.firstOrNull()?.key else null
                    update(state.value.copy(monthDays = state.value.monthDays + (key to ChannelMonth(days)),
                        openDays = state.value.openDays + listOfNotNull(autoDay)))
                    // Records are fetched for every open day of this month.
                    if (key in state.value.openMonths) days.filter { it.key in state.value.openDays }.forEach { addPending(it.key) }
                }
            }
        }
    }

    /**
     * Loads records for a day; more asks for the next page and does nothing if no more pages
     * remain.
     */
    fun addPending(key: String, more: Boolean = false) {
        val current = state.value
        if (current.profile == null || !current.showCommissions) return
        current.monthDays.values.firstOrNull { month -> month.days.any { it.key == key } } ?: return
        val existing = current.dayRecords[key] ?: ChannelDay()
        if (existing.loading || more && !existing.hasMore) return
        // With more and page 2 the next page is 3; without more, page 0 becomes 1 and page 3 loads
        // page 3 again.
        val page = if (more) existing.page + 1 else existing.page.takeIf { it != 0 } ?: 1
        val requestId = requestCounter
        update(current.copy(dayRecords = current.dayRecords + (key to existing.copy(loading = true))))
        scope.launch {
            val result = container.channelService.fetchDailyCommissions(key, page)
            if (!isCurrentRequest(requestId)) return@launch
            when (result) {
                is LoadResult.Failure -> {
                    if (result.error.code in listOf(401, 403)) applyResult(result.error)
                    else update(state.value.copy(dayRecords = state.value.dayRecords + (key to existing.copy(error = ErrorMessages.messageFor(result.error)))))
                }
                is LoadResult.Success -> update(state.value.copy(dayRecords = state.value.dayRecords + (key to
                    ChannelDay(if (page == 1) result.value.items else (existing.records + result.value.items).distinctBy { it.id }, page, result.value.hasMore))))
            }
        }
    }

    /**
     * Loads members under a branch leader, with the same paging and error rules as addPending, for
     * agents only and not while saving.
     */
    fun addMember(id: String, more: Boolean = false) {
        val current = state.value
        val profile = current.profile
        if (profile?.role != "AGENT" || current.saving) return
        current.leaders.firstOrNull { it.id == id && it.userId != profile.userId } ?: return
        val existing = current.branches[id] ?: ChannelBranch()
        if (existing.loading || more && !existing.hasMore) return
        val page = if (more) existing.page + 1 else existing.page.takeIf { it != 0 } ?: 1
        val requestId = requestCounter
        update(current.copy(branches = current.branches + (id to existing.copy(loading = true))))
        scope.launch {
            val result = container.channelService.fetchChannelMembers(page, leaderId = id)
            if (!isCurrentRequest(requestId)) return@launch
            when (result) {
                is LoadResult.Failure -> {
                    if (result.error.code in listOf(401, 403)) applyResult(result.error)
                    else update(state.value.copy(branches = state.value.branches + (id to existing.copy(error = ErrorMessages.messageFor(result.error)))))
                }
                is LoadResult.Success -> update(state.value.copy(branches = state.value.branches + (id to
                    ChannelBranch(if (page == 1) result.value.items else (existing.members + result.value.items).distinctBy { it.id }, page, result.value.hasMore))))
            }
        }
    }

    /**
     * With no arguments the search reruns with the current keyword and mode. Lists and month and
     * day data are cleared, while branch data stays and only its loading flags are reset.
     */
    fun search(keyword: String = state.value.keyword, showCommissions: Boolean = state.value.showCommissions) {
        val current = state.value
        if (current.busy || current.saving || current.profile == null) return
        val requestId = ++requestCounter
        update(current.copy(
            busy = true, members = emptyList(), commissionMonths = emptyList(), monthDays = emptyMap(),
            dayRecords = emptyMap(), openMonths = emptySet(), openDays = emptySet(), keyword = keyword,
            showCommissions = showCommissions, page = 0, hasMore = false,
            branches = current.branches.mapValues { (_, branch) -> branch.copy(loading = false) },
            error = null, moreError = null
        ))
        scope.launch {
            fetchItems(1, requestId)
            val next = state.value
            if (isCurrentRequest(requestId) && !showCommissions && keyword.isBlank()) {
                // Only branches with no data yet, or with page 0, are fetched, so already loaded
                // branches keep their pages.
                next.expanded.filter { next.branches[it] == null || next.branches[it]?.page == 0 }.forEach { addMember(it) }
            }
        }
    }

    /**
     * Loads the next page only if more pages are known and no load or save is running; busy blocks
     * a reload or search until it finishes.
     */
    fun loadMore() {
        val current = state.value
        if (current.busy || current.saving || !current.hasMore) return
        update(current.copy(busy = true, moreError = null))
        // The counter is not bumped, so a session change or auth reset makes this page stale.
        val requestId = requestCounter
        scope.launch { fetchItems(state.value.page + 1, requestId) }
    }

    // The names the channel screen calls these by.
    fun refresh() = reloadState()
    fun more() = loadMore()
    fun editMember(member: ChannelMember) = onMemberJoined(member)
    fun editLeader(leader: ChannelLeader) = setLeader(leader)
    fun save(rates: Rates) = onRatesUpdated(rates)
    fun dismissEditor() = clearError()
    fun toggleBranch(id: String) = toggleMember(id)
    fun toggleMonth(key: String) = toggleAssigned(key)
    fun toggleDay(key: String) = toggleKey(key)
    fun loadMonth(key: String) = requestItem(key)
    fun loadDay(key: String, more: Boolean) = addPending(key, more)
    fun collapseCommissions() = clearSelection()
    fun selectItem(keyword: String) = search(keyword)
    fun setBranchesExpanded(branchExpanded: Boolean) = search(showCommissions = branchExpanded)
    fun setChannelExpanded(id: String, expanded: Boolean) { if (expanded != id in uiState.expanded) toggleMember(id) }
}
