/*
 * Drives the discover screen's Compose state. It loads the signed-in user's profile, then fetches
 * banners, wallet points, notifications and sign-in status in parallel, and merges each result
 * into one DiscoverState. Every load takes a new number from requestCounter and checks it again
 * after each suspension, so a load superseded by reset writes nothing more. The loading flag stops
 * a second load from starting while one runs. reset compares a signature of the configured
 * sections and benefit filter with lastSignature, and clears state and reloads only when they
 * differ.
 */
package app.ui.discover

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.AppContainer
import app.core.Result
import app.model.BenefitType
import app.model.WalletSummary
import app.util.ErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class FeedViewModel(private val container: AppContainer) : ViewModel() {
    val uiState = mutableStateOf(DiscoverState())
    /**
     * Incremented by each load and by reset. A load whose id no longer equals it has been
     * superseded and must not write to uiState.
     */
    private var requestCounter = 0
    /**
     * Empty until the first load stores a signature. load treats a non-empty value as proof that
     * an earlier load ran.
     */
    private var lastSignature: String = ""
    /**
     * Cleared only by the load that is still current, or by reset.
     */
    private var loading = false
    private var loadJob: Job? = null

    init {
        // Pushed summaries are applied whenever they arrive and are not filtered by
        // requestCounter, because they belong to no load request.
        container.walletSession.observeSummary(viewModelScope) { applySummary(it) }
        refresh()
    }

    private fun applySummary(summary: WalletSummary) {
        uiState.value = uiState.value.copy(
            pointsLoading = false,
            pointsLoaded = true,
            pointsError = null,
            points = summary
        )
    }

    /**
     * coroutineScope returns only after all four child launches finish, and a failure in one child
     * cancels its siblings.
     */
    private suspend fun loadFeed(requestId: Int) = coroutineScope {
        val meResult = container.authService.getMe()
        // Results of a superseded load are dropped.
        if (requestId != requestCounter) return@coroutineScope
        val config = container.appConfigRepository.getConfig()
        val filter = container.benefitFilter.getFilter()
        // Recomputed here so that lastSignature matches the config this load actually read.
        lastSignature = buildSignature()
        val current = uiState.value
        // If getMe failed, me is null and every profile field keeps its previous value instead of
        // being blanked.
        val me = (meResult as? Result.Success)?.item
        uiState.value = current.copy(
            benefitFilter = filter,
            userLabel = me?.displayName() ?: current.userLabel,
            userName = if (meResult is Result.Success) meResult.item.name else current.userName,
            userVerified = me?.isVerified ?: current.userVerified,
            userAvatarUrl = if (meResult is Result.Success) {
                // A missing or blank level icon yields null, which clears the avatar even though
                // the profile call succeeded.
                meResult.item.level?.icon?.takeIf { it.isNotBlank() }
            } else {
                current.userAvatarUrl
            }
        )

        val jobs = listOf(
            launch {
                // Without the carousel module the result is null, so banners become empty and
                // bannerError is cleared rather than showing stale data.
                val result = if (config.findModule("carousel") != null) {
                    container.homeRepository.getBanners()
                } else null
                if (requestId != requestCounter) return@launch
                val refreshed = uiState.value
                uiState.value = refreshed.copy(
                    banners = when (result) {
                        null -> emptyList()
                        is Result.Success -> result.item ?: refreshed.banners
                        else -> refreshed.banners
                    },
                    bannersLoading = false,
                    bannerError = (result as? Result.Failure)?.let { ErrorMapper.toUserMessage(it.error) }
                )
            },
            launch {
                val result = container.walletSession.fetchSummary()
                if (requestId != requestCounter) return@launch
                val refreshed = uiState.value
                uiState.value = refreshed.copy(
                    pointsLoading = false,
                    pointsLoaded = refreshed.pointsLoaded || result is Result.Success,
                    pointsError = (result as? Result.Failure)?.let { ErrorMapper.toUserMessage(it.error) },
                    points = (result as? Result.Success<WalletSummary>)?.item ?: refreshed.points
                )
            },
            launch {
                val result = if (config.findModule("notice") != null) {
                    container.userRepository.listNotifications(pageNo = 1)
                } else null
                if (requestId != requestCounter) return@launch
                val refreshed = uiState.value
                uiState.value = refreshed.copy(
                    notifications = when (result) {
                        null -> emptyList()
                        is Result.Success -> result.item?.items ?: refreshed.notifications
                        else -> refreshed.notifications
                    },
                    notificationsError = (result as? Result.Failure)?.let { ErrorMapper.toUserMessage(it.error) },
                    notificationsLoading = false
                )
            },
            launch {
                // Sign-in status is fetched only when the filter includes SignIn and the sign_in
                // module exists; otherwise result stays null.
                val result = if (filter.has(BenefitType.SignIn) && config.findModule("sign_in") != null) {
                    container.signInRepository.getSignInStatus()
                } else null
                if (requestId != requestCounter) return@launch
                val refreshed = uiState.value
                uiState.value = refreshed.copy(
                    signInLoading = false,
                    signInChecked = result != null && (refreshed.signInChecked || result is Result.Success),
                    signInError = (result as? Result.Failure)?.let { ErrorMapper.toUserMessage(it.error) },
                    signInStreak = (result as? Result.Success)?.item?.streakDays ?: refreshed.signInStreak,
                    signInModules = if (result == null) {
                        emptyList()
                    } else {
                        (result as? Result.Success)?.item?.modules ?: refreshed.signInModules
                    },
                    signInCheckedToday = if (result == null) {
                        false
                    } else {
                        (result as? Result.Success)?.item?.checkedInToday ?: refreshed.signInCheckedToday
                    }
                )
            }
        )
        jobs.forEach { it.join() }
    }

    // Identifies the current section layout and benefit filter, so a reset only reloads when they changed.
    private fun buildSignature(): String {
        val config = container.appConfigRepository.getConfig()
        // Sorting by key makes the signature independent of section order. Only products, tasks
        // and reading add their parameters, so settings changes in other sections do not change
        // it.
        val modules = config.sections.sortedBy { it.key }
            .map {
                when (it.key) {
                    "products" -> "${it.key}:${it.intValue("page_size")}:${it.stringValue("sort")}"
                    "tasks", "reading" -> "${it.key}:${it.intValue("count")}:${it.stringValue("sort")}"
                    else -> it.key
                }
            }
        return buildString {
            append(modules)
            append(container.benefitFilter.getFilter())
        }
    }

    private fun load(force: Boolean = false) {
        if (loading) return
        val requestId = ++requestCounter
        loading = true
        // False only before any load has stored a signature, so the very first load does not bump
        // signInRefreshToken.
        val requiresSignInRefresh = lastSignature.isNotEmpty()
        lastSignature = buildSignature()
        // loadError is cleared so that a retry starts without the previous error.
        uiState.value = uiState.value.copy(isRefreshing = force, loadError = null)
        loadJob = viewModelScope.launch {
            try {
                loadFeed(requestId)
                // The token is bumped only after a current, non-first load, which signals sign-in
                // content to reload. Stale loads skip this step.
                if (requestId == requestCounter && requiresSignInRefresh) {
                    val current = uiState.value
                    uiState.value = current.copy(signInRefreshToken = current.signInRefreshToken + 1)
                }
            } finally {
                // A load superseded by reset must not clear loading, because the newer load now
                // owns that flag.
                if (requestId == requestCounter) {
                    loading = false
                    uiState.value = uiState.value.copy(isLoading = false, isRefreshing = false)
                }
            }
        }
    }

    fun refresh() = load()

    fun forceRefresh() = load(force = true)

    fun refreshIfIdle() {
        // Skips when a load is running or the state still shows loading or refreshing.
        if (!loading && !uiState.value.isRefreshing && !uiState.value.isLoading) {
            load()
        }
    }

    fun reset() {
        val signature = buildSignature()
        // If the layout and filter are unchanged, the existing data is kept and nothing reloads.
        if (signature == lastSignature) return
        loadJob?.cancel()
        // The increment invalidates the cancelled load's id, so anything it still reaches is
        // dropped. loading is cleared here because that load's finally block will no longer reset
        // it.
        requestCounter += 1
        loading = false
        // State is rebuilt from defaults, keeping only the current benefit filter.
        uiState.value = DiscoverState(
            benefitFilter = container.benefitFilter.getFilter()
        )
        refresh()
    }

    fun clearError() {
        uiState.value = uiState.value.copy(error = null)
    }

}
