/*
 * Keeps the reading-list screen's state in one Compose state value and updates it from user
 * actions and loader events. Every change copies the current snapshot and passes it to setState.
 * Full loads run on loadJob and next-page appends on refreshJob. Each full load cancels both jobs
 * first, so a late response cannot overwrite newer filters. loadResults fetches the first page,
 * the wallet summary, the categories and the ad config in parallel, keeping earlier values for any
 * part that failed. Appends then merge later pages into the loaded entries.
 */
package app.ui.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.AdConfig
import app.model.AdType
import app.model.BrandStyle
import app.model.ReadMode
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import app.ui.reading.ReadingState
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * uiConfig is a function and is invoked on every fetch, so the page size follows the current brand
 * style rather than the one seen at construction.
 */
class ResultsViewModel(
    private val container: AppServices,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {

    /**
     * Holds full and first-page loads; cancelled and replaced whenever a new full load starts.
     */
    private var loadJob: Job? = null
    /**
     * Holds the running next-page append, so loadNextPage can refuse to start a second one.
     */
    private var refreshJob: Job? = null

    /**
     * Only the sort comes from the brand style here; every other field starts at ReadingState's
     * defaults.
     */
    private val state: MutableState<ReadingState> = kotlin.run {
        val config = uiConfig.invoke()
        mutableStateOf(ReadingState(sort = config.getPageMetaFor(ReadMode.Reading).sort))
    }
    /**
     * Reads the live value each time, so two reads across a suspension point can see different
     * snapshots.
     */
    fun getState(): ReadingState = state.value

    /**
     * The event subscriptions are registered before initialize runs, so events emitted during the
     * first load are not missed.
     */
    init {
        container.checkInService
            .observeSummary(viewModelScope) { wallet ->
                setState(getState().copy(wallet = wallet))
            }

        viewModelScope.launch {
            container.userDataLoader.subscriptionEventFlow.collect {
                // A reset event drops the category filter and the snapshot and returns to the
                // automatic scope before doing a full reload.
                setState(getState().copy(selectedCategoryId = null, scope = "auto", snapshotAt = null))
                reloadResults()
            }
        }
        viewModelScope.launch {
            container.userDataLoader.readEventFlow.collect { contributionId ->
                val updated = getState().entries.map {
                    if (it.id == contributionId) it.copy(isRead = true) else it
                }
                setState(getState().copy(entries = updated))
            }
        }
        viewModelScope.launch {
            // On each collected account change, the whole state is replaced with a fresh
            // ReadingState, so entries, wallet and filters are cleared before the reload.
            container.storage.accountKey.drop(1).collect {
                setState(ReadingState(sort = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).sort))
                reloadResults()
            }
        }
        initialize()
    }

    fun initialize() {
        reloadResults()
    }

    fun setQuery(categoryId: String?) {
        // Choosing the category already shown in the "all" scope is a no-op. For example,
        // selecting "x" twice fetches only once.
        if (getState().scope == "all" && getState().selectedCategoryId == categoryId) return
        setState(getState().copy(
            selectedCategoryId = categoryId, scope = "all", snapshotAt = null,
        ))
        resetAndLoad()
    }

    fun setScope(scope: String) {
        // Re-selecting the current scope while no category is selected does nothing.
        if (getState().scope == scope && getState().selectedCategoryId == null) return
        setState(getState().copy(selectedCategoryId = null, scope = scope, snapshotAt = null))
        // Before the first load has finished, the full reloadResults path also fetches categories,
        // wallet and ads; afterwards only the list is cleared and refetched.
        if (getState().loaded) resetAndLoad() else reloadResults()
    }

    fun loadNextPage() {
        // No append starts while a full load or another append is still running.
        if (loadJob?.isActive == true || refreshJob?.isActive == true) return
        if (!getState().hasMore || getState().loadingMore || getState().loading || getState().refreshing) return

        setState(getState().copy(loadingMore = true, moreError = null))
        refreshJob = viewModelScope.launch {
            // The page number is read when the coroutine starts. With page 2 loaded, this requests
            // page 3.
            val nextPage = getState().page + 1
            val result = container.userDataLoader.fetchPage(
                page = nextPage,
                pageSize = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).pageSize,
                categoryId = getState().selectedCategoryId,
                sort = getState().sort, direction = getState().direction, scope = getState().scope,
                snapshotAt = getState().snapshotAt,
                subscriptionRevision = getState().subscriptionRevision,
            )
            when (result) {
                is LoadResult.Success -> {
                    val page = result.value
                    // A page that no longer matches the selected category is not appended; the
                    // filter is dropped and a full reload runs instead.
                    if (!page.matchesFilter(getState().selectedCategoryId)) {
                        setState(getState().copy(selectedCategoryId = null))
                        reloadResults()
                        return@launch
                    }
                    // New items are merged into the existing entries keyed on id, and the paging
                    // fields advance to the returned page.
                    setState(getState().copy(
                        entries = ContributionRecordMapper.mergeDistinctBy(
                            getState().entries,
                            page.items
                        ) { it.id },
                        page = page.page,
                        hasMore = page.hasMorePages,
                        loadingMore = false,
                        filterKeys = page.filterKeys,
                    ))
                }
                is LoadResult.Failure -> {
                    val error = result.error
                    // Error code 30001 drops the category filter and falls back to the automatic scope.
                    if (error.code == 30001) {
                        setState(getState().copy(selectedCategoryId = null, scope = "auto"))
                        reloadResults()
                    } else {
                        // Other failures keep the loaded list and clear loadingMore, so a later
                        // loadNextPage call can retry the same page.
                        setState(getState().copy(loadingMore = false, moreError = ErrorMessages.TextFormat.toMessage(error)))
                    }
                }
            }
        }
    }

    fun reloadIfPending() {
        // Reloads only once a first load has completed, whether it succeeded or failed.
        if (getState().loaded) reloadResults()
    }

    fun clearState() {
        // Clears only the message field, which loadResults fills when the wallet fetch fails.
        setState(getState().copy(message = null))
    }

    fun resetAndLoad() {
        loadJob?.cancel()
        refreshJob?.cancel()
        // The filters are captured before launching, so the request uses the parameters chosen at
        // the time of the call even if the state changes meanwhile.
        val saved = getState()
        setState(getState().copy(
            loading = true, refreshing = false,
            entries = emptyList(), hasMore = false,
            loadingMore = false, error = null
        ))
        loadJob = viewModelScope.launch {
            val result = container.userDataLoader.fetchPage(
                page = 1,
                pageSize = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).pageSize,
                categoryId = saved.selectedCategoryId,
                sort = saved.sort, direction = saved.direction, scope = saved.scope,
            )
            // A first page that doesn't match the selected category is fetched again without the filter.
            val finalResult = if (result is LoadResult.Success && !result.value.matchesFilter(saved.selectedCategoryId)) {
                // The retry omits categoryId, and unlike the append path it passes no snapshot or
                // revision.
                val retryResult = container.userDataLoader.fetchPage(
                    page = 1,
                    pageSize = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).pageSize,
                    sort = saved.sort, direction = saved.direction, scope = saved.scope,
                )
                if (retryResult is LoadResult.Success) {
                    // The filter is cleared only when the unfiltered retry succeeds; if the retry
                    // fails, the filter stays and the failure branch below shows the error.
                    setState(getState().copy(selectedCategoryId = null))
                }
                retryResult
            } else result
            when (finalResult) {
                is LoadResult.Success -> {
                    val page = finalResult.value
                    // A page that reports no scope keeps the scope already in the state.
                    setState(getState().copy(
                        loading = false, loaded = true,
                        entries = page.items, total = page.total,
                        page = page.page, hasMore = page.hasMorePages,
                        filterKeys = page.filterKeys,
                        scope = page.scope ?: getState().scope,
                        hasSubscriptions = page.hasSubscriptions,
                        snapshotAt = page.snapshotAt,
                        subscriptionRevision = page.subscriptionRevision,
                    ))
                }
                is LoadResult.Failure -> {
                    val error = finalResult.error
                    // On failure the list is emptied and total set to 0, while loaded still
                    // becomes true so reloadIfPending will reload later.
                    setState(getState().copy(
                        loading = false, loaded = true,
                        entries = emptyList(), total = 0,
                        error = ErrorMessages.TextFormat.toMessage(error)
                    ))
                }
            }
        }
    }

    fun cancelAndReload() {
        // Ignores pull-to-refresh while one is already running; refreshing is cleared only at the
        // end of loadResults.
        if (getState().refreshing) return
        setState(getState().copy(refreshing = true, error = null))
        loadJob?.cancel()
        refreshJob?.cancel()
        // Any in-flight append is abandoned, so its loading flag and error are cleared.
        setState(getState().copy(loadingMore = false, moreError = null))
        loadJob = viewModelScope.launch { loadResults() }
    }

    fun reloadResults() {
        loadJob?.cancel()
        refreshJob?.cancel()
        // Unlike resetAndLoad, this keeps the current entries visible while the new first page
        // loads.
        setState(getState().copy(loadingMore = false, error = null))
        loadJob = viewModelScope.launch { loadResults() }
    }

    /**
     * coroutineScope ties the four async fetches to loadJob, so cancelling that job cancels all of
     * them.
     */
    private suspend fun loadResults() = coroutineScope {
        val contributionsDeferred = async {
            container.userDataLoader.fetchPage(
                page = 1,
                pageSize = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).pageSize,
                categoryId = getState().selectedCategoryId,
                sort = getState().sort, direction = getState().direction, scope = getState().scope,
            )
        }
        val walletDeferred = async { container.checkInService.fetchSummary() }
        val metaDeferred = async { container.userDataLoader.fetchCategories() }
        val adConfigDeferred = async { container.rewardProcessor.fetchConfig() }

        // The contributions result is awaited first, so the unfiltered retry can run while the
        // other three fetches are still in flight.
        val contribResult = contributionsDeferred.await()
        // A first page that doesn't match the selected category is fetched again without the filter.
        val finalContribResult = if (contribResult is LoadResult.Success &&
            !contribResult.value.matchesFilter(getState().selectedCategoryId)) {
            val retryResult = container.userDataLoader.fetchPage(
                page = 1,
                pageSize = uiConfig.invoke().getPageMetaFor(ReadMode.Reading).pageSize,
                sort = getState().sort, direction = getState().direction, scope = getState().scope,
            )
            if (retryResult is LoadResult.Success) {
                setState(getState().copy(selectedCategoryId = null))
            }
            retryResult
        } else contribResult
        val walletResult = walletDeferred.await()
        val metaResult = metaDeferred.await()
        val adConfigResult = adConfigDeferred.await()

        val prev = getState()
        // A failed first page leaves page null, so the previous entries and paging fields are
        // kept; hasMore becomes false, which stops further appends.
        val page = (finalContribResult as? LoadResult.Success)?.value
        // If the ad config fails to load, the default config is used and the ad slots are always
        // reset.
        val adConfig = (adConfigResult as? LoadResult.Success)?.value ?: AdConfig.Companion.empty()
        // A list failure goes to error, and a wallet failure goes to message, leaving the list
        // unaffected; a category failure sets categoriesError but keeps the previous categories.
        val newState = prev.copy(
            loading = false, loaded = true, refreshing = false,
            entries = page?.items ?: prev.entries,
            total = page?.total ?: prev.total,
            page = page?.page ?: prev.page,
            hasMore = page?.hasMorePages ?: false,
            categories = when (metaResult) {
                is LoadResult.Success -> metaResult.value
                else -> prev.categories
            },
            categoriesError = when (metaResult) {
                is LoadResult.Failure -> ErrorMessages.TextFormat.toMessage(metaResult.error)
                else -> null
            },
            filterKeys = page?.filterKeys ?: prev.filterKeys,
            scope = page?.scope ?: prev.scope,
            hasSubscriptions = page?.hasSubscriptions ?: prev.hasSubscriptions,
            snapshotAt = page?.snapshotAt ?: prev.snapshotAt,
            subscriptionRevision = page?.subscriptionRevision ?: prev.subscriptionRevision,
            wallet = when (walletResult) {
                is LoadResult.Success -> walletResult.value
                else -> prev.wallet
            },
            nativeSlots = adConfig.getSlotsOfType(AdType.NATIVE),
            adStrategy = adConfig.strategy,
            error = (finalContribResult as? LoadResult.Failure)?.let { ErrorMessages.TextFormat.toMessage(it.error) },
            message = if (walletResult is LoadResult.Failure) {
                ErrorMessages.TextFormat.toMessage(walletResult.error)
            } else null,
        )
        // All fetched parts are published in a single assignment, so the UI never shows a
        // half-merged state.
        setState(newState)
    }

    /**
     * Replaces the whole value. Compose readers of state see the new snapshot, and callers must
     * copy from getState to keep the other fields.
     */
    fun setState(state: ReadingState) { this.state.value = state }
}
