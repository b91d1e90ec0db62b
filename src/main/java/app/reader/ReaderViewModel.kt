/*
 * Keeps the reading screen's state in one Compose state value and loads reading entries page by
 * page from the reading repository, along with the wallet summary, categories and ad config. Every
 * change replaces the whole ReadingState through setUiState with an edited copy. Coroutines
 * started in init listen for wallet, subscription, read and scope events, and each one patches or
 * resets that state. refreshContent and startFullLoad cancel both jobs before they load page 1,
 * while startSync adds the next page only when neither job is active. Each page-1 path fetches
 * again without the selected category when the returned page does not match it.
 */
package app.reader

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.AdConfig
import app.model.AdType
import app.model.ProfileField
import app.model.ResourceBundle
import core.AppContainer
import core.ListMerge
import core.Result
import errors.ErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * uiConfig is a function, so each read of page size or default sort uses whatever bundle it
 * returns at that moment.
 */
class ReaderViewModel(
    private val container: AppContainer,
    private val uiConfig: () -> ResourceBundle
) : ViewModel() {
    private val uiState = mutableStateOf(
        ReadingState(
            sort = uiConfig().get(ProfileField.Reading).defaultSort
        )
    )
    /**
     * loadJob holds the page-1 loads from fetchContent and startFullLoad, and refreshJob holds the
     * next-page appends from startSync; both are cancelled together before any page-1 load.
     */
    private var loadJob: Job? = null
    private var refreshJob: Job? = null

    init {
        // A wallet summary update replaces only the wallet field and leaves entries and loading
        // flags alone.
        container.walletRepository().observeSummary(viewModelScope) { summary ->
            setUiState(getUiState().copy(wallet = summary))
        }
        viewModelScope.launch {
            container.readingRepository().subscriptionEventFlow.collect {
                // The snapshot is cleared along with the category and scope, so the reload is not
                // tied to the page set from before the subscription change.
                setUiState(getUiState().copy(selectedCategoryId = null, scope = "auto", snapshotAt = null))
                refreshContent()
            }
        }
        viewModelScope.launch {
            // Only the entry whose id matches is marked selected; if no entry matches, the list
            // keeps the same contents.
            container.readingRepository().readEventFlow.collect { id ->
                setUiState(getUiState().let { state ->
                    state.copy(entries = state.entries.map { entry -> if (entry.id == id) entry.copy(selected = true) else entry })
                })
            }
        }
        viewModelScope.launch {
            // The first emission is skipped, so only later scope changes wipe the whole state back
            // to ReadingState() defaults, keeping the configured default sort, and reload.
            container.scopeRepository().scopeFlow().drop(1).collect {
                setUiState(ReadingState(sort = uiConfig().get(ProfileField.Reading).defaultSort))
                refreshContent()
            }
        }
        // The first load runs through refreshContent, which sets loaded and fills the wallet,
        // categories and ad fields.
        loadContent()
    }

    fun getUiState(): ReadingState = uiState.value

    private fun setUiState(state: ReadingState) {
        uiState.value = state
    }

    fun resetState() {
        // Only message is cleared, and fetchContent sets message only when the wallet summary
        // fetch fails.
        setUiState(getUiState().copy(message = null))
    }

    fun loadContent() {
        refreshContent()
    }

    fun startSync() {
        // A running page-1 load or append blocks a new append, so only one next-page request is in
        // flight at a time.
        if (loadJob?.isActive == true || refreshJob?.isActive == true) return
        val s = getUiState()
        // Once hasMore is false paging stops, and any loading, refreshing or loadingMore flag also
        // blocks it.
        if (!s.hasMore || s.loadingMore || s.loading || s.refreshing) return
        setUiState(getUiState().copy(loadingMore = true, moreError = null))
        refreshJob = viewModelScope.launch {
            // The request is built from the current state, so with page 1 loaded it asks for page
            // 2 and reuses the stored snapshotAt and subscriptionRevision.
            val pageSize = uiConfig().get(ProfileField.Reading).pageSize
            when (
                val result = container.readingRepository().fetchReadingPage(
                    page = getUiState().page + 1,
                    pageSize = pageSize,
                    categoryId = getUiState().selectedCategoryId,
                    sort = getUiState().sort,
                    direction = getUiState().direction,
                    scope = getUiState().scope,
                    snapshotAt = getUiState().snapshotAt,
                    subscriptionRevision = getUiState().subscriptionRevision
                )
            ) {
                is Result.Success -> {
                    val page = result.value
                    // The selected category is gone from the result: drop it and reload.
                    if (!page.matchesCategory(getUiState().selectedCategoryId)) {
                        // The selection is dropped and refreshContent cancels this same job and
                        // loads page 1 again, so the coroutine returns right away without merging.
                        setUiState(getUiState().copy(selectedCategoryId = null))
                        refreshContent()
                        return@launch
                    }
                    val s2 = getUiState()
                    // The new entries are merged into the existing list keyed by id, and page and
                    // hasMore come from the server's answer.
                    setUiState(s2.copy(
                        entries = ListMerge.merge(s2.entries, page.entries) { it.id },
                        page = page.page,
                        hasMore = page.hasMore,
                        loadingMore = false,
                        filterKeys = page.filterKeys
                    ))
                }
                is Result.Failure -> {
                    // One error code clears the category, resets scope to "auto" and reloads page
                    // 1. Any other error keeps the entries, clears loadingMore and sets moreError,
                    // so a later startSync can retry.
                    if (result.error.code == 30001) {
                        setUiState(getUiState().copy(selectedCategoryId = null, scope = "auto"))
                        refreshContent()
                    } else {
                        setUiState(getUiState().copy(loadingMore = false, moreError = ErrorMapper.messageOf(result.error)))
                    }
                }
            }
        }
    }

    fun reloadContent() {
        // The refreshing flag blocks repeated pull-to-refresh calls; fetchContent clears it when
        // it writes its result.
        if (getUiState().refreshing) return
        setUiState(getUiState().copy(refreshing = true, error = null))
        loadJob?.cancel()
        refreshJob?.cancel()
        // loadingMore is reset here because the append job that would have cleared it was just
        // cancelled.
        setUiState(getUiState().copy(loadingMore = false, moreError = null))
        loadJob = viewModelScope.launch { fetchContent() }
    }

    fun startFullLoad() {
        loadJob?.cancel()
        refreshJob?.cancel()
        // s is read before the reset, but the reset leaves category, sort, direction and scope
        // unchanged, so the request uses the current filters.
        val s = getUiState()
        setUiState(getUiState().copy(
            loading = true, refreshing = false, entries = emptyList(),
            hasMore = false, loadingMore = false, moreError = null, error = null
        ))
        loadJob = viewModelScope.launch {
            val pageSize = uiConfig().get(ProfileField.Reading).pageSize
            // This request passes no snapshotAt or subscriptionRevision, unlike startSync, so it
            // starts a fresh page set.
            var result = container.readingRepository().fetchReadingPage(
                page = 1, pageSize = pageSize, categoryId = s.selectedCategoryId,
                sort = s.sort, direction = s.direction, scope = s.scope
            )
            // The selected category is gone from the result: retry without it.
            if (result is Result.Success && !result.value.matchesCategory(s.selectedCategoryId)) {
                // If the fetch without the category fails, the selection is kept and that failure
                // goes to the Failure branch.
                result = container.readingRepository().fetchReadingPage(
                    page = 1, pageSize = pageSize,
                    sort = s.sort, direction = s.direction, scope = s.scope
                )
                if (result is Result.Success) {
                    setUiState(getUiState().copy(selectedCategoryId = null))
                }
            }
            when (result) {
                is Result.Success -> {
                    val page = result.value
                    val s3 = getUiState()
                    setUiState(s3.copy(
                        loading = false, loaded = true,
                        entries = page.entries, total = page.total, page = page.page,
                        hasMore = page.hasMore, filterKeys = page.filterKeys,
                        scope = page.scope ?: s3.scope,
                        hasSubscriptions = page.hasSubscriptions, snapshotAt = page.snapshotAt,
                        subscriptionRevision = page.subscriptionRevision
                    ))
                }
                is Result.Failure -> {
                    // A failed full load empties the list and sets total to 0, so stale entries
                    // are not shown beside the error.
                    setUiState(getUiState().copy(
                        loading = false, loaded = true,
                        entries = emptyList(), total = 0,
                        error = ErrorMapper.messageOf(result.error)
                    ))
                }
            }
        }
    }

    fun refreshContent() {
        loadJob?.cancel()
        refreshJob?.cancel()
        setUiState(getUiState().copy(loadingMore = false, moreError = null, error = null))
        loadJob = viewModelScope.launch { fetchContent() }
    }

    fun selectFilter(key: String?) {
        // Selecting the key that is already selected does nothing; passing null clears the filter.
        if (getUiState().selectedCategoryId == key) {
            return
        }
        setUiState(getUiState().copy(selectedCategoryId = key))
        startFullLoad()
    }

    fun setScope(scope: String) {
        // This is a no-op only when the scope is unchanged and no category is selected, so calling
        // it again with the same scope still clears a category.
        if (getUiState().scope == scope && getUiState().selectedCategoryId == null) {
            return
        }
        setUiState(getUiState().copy(selectedCategoryId = null, scope = scope, snapshotAt = null))
        // Once content has loaded, startFullLoad clears the list and shows loading; before that,
        // refreshContent does the first full load.
        if (getUiState().loaded) startFullLoad() else refreshContent()
    }

    /**
     * The four requests run concurrently inside coroutineScope, so cancelling loadJob cancels all
     * of them. Each outcome is a Result and is merged into the state on its own.
     */
    private suspend fun fetchContent() {
        coroutineScope {
            val pageDeferred = async {
                container.readingRepository().fetchReadingPage(
                    page = 1,
                    pageSize = uiConfig().get(ProfileField.Reading).pageSize,
                    categoryId = getUiState().selectedCategoryId,
                    sort = getUiState().sort,
                    direction = getUiState().direction,
                    scope = getUiState().scope
                )
            }
            val summaryDeferred = async { container.walletRepository().fetchSummary() }
            val categoriesDeferred = async { container.readingRepository().getReadingCategories() }
            val configDeferred = async { container.adsRepository().fetchConfig() }
            // The page is awaited first, so the category fallback can run while the other three
            // requests are still going.
            var pageResult = pageDeferred.await()
            // The selected category is gone from the result: retry without it.
            if (pageResult is Result.Success && !pageResult.value.matchesCategory(getUiState().selectedCategoryId)) {
                val fallback = container.readingRepository().fetchReadingPage(
                    page = 1, pageSize = uiConfig().get(ProfileField.Reading).pageSize,
                    sort = getUiState().sort,
                    direction = getUiState().direction, scope = getUiState().scope
                )
                if (fallback is Result.Success) {
                    setUiState(getUiState().copy(selectedCategoryId = null))
                }
                pageResult = fallback
            }
            val summaryResult = summaryDeferred.await()
            val categoriesResult = categoriesDeferred.await()
            val configResult = configDeferred.await()

            // When the page fails, pg is null and most fields keep their previous values. hasMore
            // becomes false, which stops startSync until a later load succeeds.
            val pg = (pageResult as? Result.Success)?.value
            // If the ad config fails, AdConfig.default() supplies the native slots and strategy.
            val cfg = (configResult as? Result.Success)?.value ?: AdConfig.default()
            val s = getUiState()
            // categoriesError is cleared on success. error and message come only from a page
            // failure and a wallet failure, so an earlier error disappears once a load succeeds.
            setUiState(s.copy(
                loading = false, loaded = true, refreshing = false,
                entries = pg?.entries ?: s.entries,
                total = pg?.total ?: s.total,
                page = pg?.page ?: s.page,
                hasMore = pg?.hasMore ?: false,
                categories = ((categoriesResult as? Result.Success)?.value) ?: s.categories,
                categoriesError = (categoriesResult as? Result.Failure)?.error?.let { ErrorMapper.messageOf(it) },
                filterKeys = pg?.filterKeys ?: s.filterKeys,
                scope = pg?.scope ?: s.scope,
                hasSubscriptions = pg?.hasSubscriptions ?: s.hasSubscriptions,
                snapshotAt = pg?.snapshotAt ?: s.snapshotAt,
                subscriptionRevision = pg?.subscriptionRevision ?: s.subscriptionRevision,
                wallet = ((summaryResult as? Result.Success)?.value) ?: s.wallet,
                nativeSlots = cfg.slotsFor(AdType.NATIVE),
                adStrategy = cfg.adStrategy,
                error = (pageResult as? Result.Failure)?.error?.let { ErrorMapper.messageOf(it) },
                message = (summaryResult as? Result.Failure)?.error?.let { ErrorMapper.messageOf(it) }
            ))
        }
    }
}
