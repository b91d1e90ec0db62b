/*
 * Builds the discover home screen state: it syncs the profile, then loads banners, the wallet
 * summary, notices and sign-in status in parallel. Each result is merged into one Compose-observed
 * DiscoverState. Every load captures a generation number, and any coroutine whose number is no
 * longer current drops its writes, so overlapping or cancelled loads cannot overwrite newer data.
 * A key built from remote config nodes and flags records what the content was loaded against,
 * which lets cancelAndReload skip work when nothing relevant changed.
 */
package app.discover

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.BannerTarget
import app.net.ApiCall
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HomeViewModel(
    private val container: AppServices
) : ViewModel() {
    /**
     * State is always replaced through copy rather than mutated, so each assignment is a new
     * snapshot that Compose observes.
     */
    var uiState by mutableStateOf(DiscoverState())
        private set

    /**
     * Guards fetch against overlapping loads; it is cleared only by the current generation's
     * coroutine or by cancelAndReload.
     */
    private var loading = false
    private var job: Job? = null
    // Bumped on every load; results that arrive for an older value are dropped.
    private var generation = 0
    /**
     * An empty key means no load has started yet, and fetch relies on that to tell the first load
     * from later ones.
     */
    private var lastKey = ""

    init {
        // Summary updates from this observer are applied regardless of generation, and they also
        // clear any wallet error left by a failed fetch.
        container.checkInService.observeSummary(viewModelScope) { summary ->
            uiState = uiState.copy(
                wallet = summary,
                walletLoading = false,
                walletLoaded = true,
                walletError = null
            )
        }
        refresh()
    }

    fun refresh() = fetch()

    fun forceRefresh() = fetch(force = true)

    fun refreshIfStale() {
        // A load counts as in flight if either the private flag or the visible state says so.
        if (loading || uiState.isLoading || uiState.isRefreshing) return
        fetch()
    }

    fun cancelAndReload() {
        // The same key means the config and flags match the last load, so the current content is
        // kept and no job is cancelled.
        if (buildKey() == lastKey) return
        job?.cancel()
        // Advancing the generation makes the cancelled job's finally block and any late section
        // results skip their writes, which is why loading must be cleared here by hand.
        generation++
        loading = false
        // Only the current flags survive the reset, so sections loaded under the old config
        // disappear immediately.
        uiState = DiscoverState(flags = container.tokenSource.currentFlags())
        refresh()
    }

    /** Pull to refresh: loads again with the refresh indicator. */
    fun reload() = forceRefresh()

    fun clearError() {
        uiState = uiState.copy(error = null)
    }

    fun consumeMessage() {
        uiState = uiState.copy(message = null)
    }

    private fun fetch(force: Boolean = false) {
        // Calls made during a load are dropped, not queued, so a forceRefresh while loading does
        // nothing.
        if (loading) return

        val myGeneration = ++generation
        loading = true
        // For example, the first fetch from init sees an empty lastKey, so it never bumps
        // contentRevision; every later completed fetch of the current generation adds one.
        val isContentRefresh = lastKey.isNotEmpty()
        lastKey = buildKey()
        uiState = uiState.copy(refreshing = force, error = null)

        job = viewModelScope.launch {
            try {
                loadSections(myGeneration)
                if (myGeneration == generation && isContentRefresh) {
                    uiState = uiState.copy(contentRevision = uiState.contentRevision + 1)
                }
            } finally {
                // This also runs on cancellation, and only the newest generation may clear the
                // loading flags.
                if (myGeneration == generation) {
                    loading = false
                    uiState = uiState.copy(loading = false, refreshing = false)
                }
            }
        }
    }

    // Key of the config sections and flags the loaded content depends on.
    private fun buildKey(): String {
        // Only products, tasks and reading contribute parameters to the key; any other node
        // contributes just its key, so changing its settings leaves the key unchanged.
        val configDeps = container.remoteConfig.currentConfig().getNodes()
            .sortedBy { it.key }
            .map { node ->
                when (node.key) {
                    "products" -> node.key + ":" + node.getInt("page_size") + ":" + node.getString("sort")
                    "tasks", "reading" -> node.key + ":" + node.getInt("count") + ":" + node.getString("sort")
                    else -> node.key
                }
            }
        val flags = container.tokenSource.currentFlags()
        // The sorted node list's text form is followed by the flags' string form, so reordering
        // nodes alone does not change the key.
        return "" + configDeps + flags
    }

    private suspend fun loadSections(myGeneration: Int) = coroutineScope {
        // Sections start only after the profile sync returns, and a superseded load stops here
        // before touching state.
        val profileResult = container.sessionService.syncProfile()
        if (myGeneration != generation) return@coroutineScope

        val config = container.remoteConfig.currentConfig()
        val flags = container.tokenSource.currentFlags()
        // The key is rebuilt because the config may have changed while the profile sync was
        // suspended.
        lastKey = buildKey()

        // On failure every profile field keeps its old value. On success, avatarUrl and levelName
        // take the new value even when it is null, while nickname and isGuest fall back to the old
        // value; a blank level name becomes null.
        uiState = uiState.copy(
            nickname = (profileResult as? LoadResult.Success)?.data?.nickname
                ?: uiState.nickname,
            avatarUrl = if (profileResult is LoadResult.Success) {
                profileResult.data.avatarUrl
            } else {
                uiState.avatarUrl
            },
            isGuest = (profileResult as? LoadResult.Success)?.data?.isGuest
                ?: uiState.isGuest,
            levelName = if (profileResult is LoadResult.Success) {
                profileResult.data.level?.name?.takeUnless { it.isBlank() }
            } else {
                uiState.levelName
            },
            flags = flags
        )

        val jobs = listOf(
            launch {
                // Without a carousel node no request is made and banners are cleared, but only if
                // this load is still current.
                val assets = if (config.getNodeByKey("carousel") != null) {
                    ApiCall { container.bannerRepository.getBanners() }
                } else if (myGeneration == generation) {
                    uiState = uiState.copy(
                        banners = emptyList(),
                        bannersLoading = false,
                        bannersError = null
                    )
                    return@launch
                } else {
                    return@launch
                }

                if (myGeneration != generation) return@launch
                // A failure keeps the previous banners and sets the error text, while a success
                // clears the error.
                uiState = uiState.copy(
                    banners = (assets as? LoadResult.Success)?.data ?: uiState.banners,
                    bannersLoading = false,
                    bannersError = (assets as? LoadResult.Failure)?.let { ErrorMessages.TextFormat.describe(it.error) }
                )
            },
            launch {
                val walletResult = container.checkInService.fetchSummary()
                if (myGeneration != generation) return@launch
                uiState = uiState.copy(
                    wallet = (walletResult as? LoadResult.Success)?.data ?: uiState.wallet,
                    walletLoading = false,
                    walletLoaded = uiState.walletLoaded || walletResult is LoadResult.Success,
                    walletError = (walletResult as? LoadResult.Failure)?.let { ErrorMessages.TextFormat.describe(it.error) }
                )
            },
            launch {
                val noticesResult = if (config.getNodeByKey("notice") != null) {
                    container.messageService.listNotifications(1)
                } else if (myGeneration == generation) {
                    uiState = uiState.copy(
                        notices = emptyList(),
                        noticesLoading = false,
                        noticesError = null
                    )
                    return@launch
                } else {
                    return@launch
                }

                if (myGeneration != generation) return@launch
                uiState = uiState.copy(
                    notices = (noticesResult as? LoadResult.Success)?.data?.items ?: uiState.notices,
                    noticesLoading = false,
                    noticesError = (noticesResult as? LoadResult.Failure)?.let { ErrorMessages.TextFormat.describe(it.error) }
                )
            },
            launch {
                // Sign-in status is requested only when both the SignIn flag and the sign_in node
                // are present.
                val signInResult = if (
                    flags.isEnabled(BannerTarget.SignIn) &&
                    config.getNodeByKey("sign_in") != null
                ) {
                    container.orderService.fetchSignInStatus()
                } else if (myGeneration == generation) {
                    // continuousDays is left untouched here, so it keeps its last value while the
                    // section is hidden.
                    uiState = uiState.copy(
                        signInLoading = false,
                        signInError = null,
                        signInLoaded = false,
                        signedToday = false,
                        signInLadder = emptyList()
                    )
                    return@launch
                } else {
                    return@launch
                }

                if (myGeneration != generation) return@launch
                uiState = uiState.copy(
                    signInLoading = false,
                    signInLoaded = uiState.signInLoaded || signInResult is LoadResult.Success,
                    signInError = (signInResult as? LoadResult.Failure)?.let { ErrorMessages.TextFormat.describe(it.error) },
                    continuousDays = (signInResult as? LoadResult.Success)?.data?.continuousDays ?: uiState.continuousDays,
                    signInLadder = (signInResult as? LoadResult.Success)?.data?.ladder ?: uiState.signInLadder,
                    signedToday = (signInResult as? LoadResult.Success)?.data?.signedToday ?: uiState.signedToday
                )
            }
        )
        // Joining all four means fetch bumps contentRevision and clears loading only after every
        // section has settled.
        jobs.forEach { it.join() }
    }
}
