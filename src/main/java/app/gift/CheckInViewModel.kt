/*
 * Drives a check-in and gift screen whose content depends on mode: "hall" pages activities,
 * "vouchers" pages vouchers, "activity" shows one activity with the user's participation, and any
 * other mode shows one voucher. Every result is written into one observable GiftState, which is
 * replaced by copy and never mutated in place. User actions run through launchIfActive, which
 * refuses to start while busy and cancels any refresh or paging job. Successful actions end with
 * syncState, the shared full refresh. Results are dropped when the stored user id no longer
 * matches the one captured at construction.
 */
package app.gift

import ads.core.AdOutcome
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.GiftActivity
import app.model.Page
import app.model.ProductVoucher
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class CheckInViewModel(
    private val container: AppServices,
    private val mode: String,
    private val activityId: String?
) : ViewModel() {
    /**
     * Captured once at construction; if it is null here, isCurrentUser is always false and every
     * guarded action and load is refused for this instance.
     */
    private val userId = container.storage.userId
    /**
     * Maps a participation id to the request id of an ad that has been shown but not yet confirmed
     * by check-in. The entry is removed only after a successful check-in, so a failed claim can be
     * retried without showing another ad.
     */
    private val giftCache = mutableMapOf<String, String>()
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null
    var state by mutableStateOf(GiftState())
        private set

    private fun isCurrentUser(): Boolean = userId != null && userId == container.storage.userId

    private fun launchIfActive(block: suspend () -> Unit) {
        // One action at a time: busy stays true until the block ends, so taps during an action are
        // ignored.
        if (state.busy || !isCurrentUser()) return
        val interrupted = refreshJob?.isActive == true
        refreshJob?.cancel()
        loadMoreJob?.cancel()
        // A cancelled paging job never reaches its own loadingMore reset, so it is cleared here.
        state = state.copy(loadingMore = false)
        state = state.copy(busy = true, message = null)
        viewModelScope.launch {
            try {
                block()
            } finally {
                // The finally block clears busy even on failure or cancellation, but not after a
                // user switch, which leaves this instance blocked.
                if (isCurrentUser()) state = state.copy(busy = false)
                if (interrupted) reload()
            }
        }
    }

    fun loadActivity() = launchIfActive {
        // A null activityId makes requireNotNull throw inside the coroutine; busy is still cleared
        // by the finally block.
        when (val result = container.gameService.joinActivity(requireNotNull(activityId))) {
            is LoadResult.Success -> {
                state = state.copy(message = "已参加，每天完成广告后打卡", participation = result.value)
                syncState()
            }
            is LoadResult.Failure -> state = state.copy(message = ErrorMessages.describe(result.error))
        }
    }

    fun unlockWithAd() = launchIfActive {
        // An action needs both a participation and a loaded activity; without them it silently
        // does nothing.
        val participation = state.participation ?: return@launchIfActive
        state.activity ?: return@launchIfActive
        (giftCache[participation.id] ?: participation.pendingAdSession)?.let { sessionId ->
            claimGift(participation.id, sessionId)
            // A locally cached session, or failing that the server's pending session, is claimed
            // directly so no second ad is shown.
            return@launchIfActive
        }
        // The execution id is prefixed from the participation id, e.g. participation "p1" gives
        // "gift_p1".
        val decisionResult = container.rewardProcessor.requestDisplayDecision(
            scenario = "gift_${participation.id}",
            page = participation.id
        )
        val decision = (decisionResult as? LoadResult.Success)?.value
        val config = decision?.config?.slots?.firstOrNull()
        // A failed request, a refusal or a missing slot config all end here, with the server's
        // reason shown when one exists.
        if (decision == null || !decision.allowed || config == null) {
            state = state.copy(message = decision?.reason ?: "活动广告暂不可用，请稍后重试")
            return@launchIfActive
        }
        val outcome = container.paymentClient.showAd(config)
        // Showing the ad suspends, and the user may have switched in the meantime, so the result
        // is dropped.
        if (!isCurrentUser()) return@launchIfActive
        if (outcome !is AdOutcome.Displayed) {
            state = state.copy(message = "广告尚未成功展示，本次不计打卡")
            return@launchIfActive
        }
        // The session is cached before claiming so that a failed claim can be retried with the
        // same ad.
        giftCache[participation.id] = outcome.requestId
        claimGift(participation.id, outcome.requestId)
    }

    private suspend fun claimGift(participationId: String, sessionId: String) {
        // Only sessions recorded in this instance's cache are posted as an execution event first.
        // A server-side pending session that is not in the cache goes straight to check-in, e.g.
        // with the cache holding p1 to r9, claiming r9 posts first, while claiming s3 does not.
        if (giftCache[participationId] == sessionId) {
            (container.pushRegistrar.postExecutionEvent(sessionId) as? LoadResult.Failure)?.let {
                if (isCurrentUser()) state = state.copy(message = ErrorMessages.describe(it.error))
                // The cache entry is kept, so the next unlockWithAd retries this same session.
                return
            }
            if (!isCurrentUser()) return
        }
        when (val result = container.gameService.checkIn(participationId, sessionId)) {
            is LoadResult.Success -> {
                if (!isCurrentUser()) return
                container.pushRegistrar.removePending(sessionId)
                giftCache.remove(participationId)
                val gift = result.value
                // A server message wins; otherwise status "REWARDED" selects the completed text
                // over the daily one.
                state = state.copy(
                    message = gift.message ?: if (gift.participation.status == "REWARDED") {
                        "连续打卡达标，礼品券已到账"
                    } else {
                        "今日打卡成功，明天继续"
                    },
                    participation = gift.participation
                )
                syncState()
            }
            is LoadResult.Failure -> {
                if (!isCurrentUser()) return
                state = state.copy(message = ErrorMessages.describe(result.error))
                // Syncing after a failure too picks up whatever state the server now holds.
                syncState()
            }
        }
    }

    fun collectReward() = launchIfActive {
        val participation = state.participation ?: return@launchIfActive
        when (val result = container.gameService.retryIssue(participation.id)) {
            is LoadResult.Success -> {
                val latest = result.value
                state = state.copy(
                    message = if (latest.status == "REWARDED") "礼品券已到账" else latest.issuanceError,
                    participation = latest
                )
                syncState()
            }
            is LoadResult.Failure -> state = state.copy(message = ErrorMessages.describe(result.error))
        }
    }

    fun cancelActivity() = launchIfActive {
        val participation = state.participation ?: return@launchIfActive
        when (val result = container.gameService.cancelParticipation(participation.id)) {
            is LoadResult.Success -> {
                // The participation is cleared locally before the refresh confirms it.
                state = state.copy(message = "活动已取消，进度已清除", participation = null)
                syncState()
            }
            is LoadResult.Failure -> state = state.copy(message = ErrorMessages.describe(result.error))
        }
    }

    fun selectTab(value: String) {
        if (state.busy || value == state.filter) return
        // An empty value means no filter and is always accepted; any other value must be an
        // offered filter key.
        if (value.isNotEmpty() && state.filters.none { it.key == value }) return
        state = state.copy(loading = true, filter = value)
        reload()
    }

    fun selectCategory(value: String) {
        if (state.busy || value == state.voucherTab) return
        // Unlike selectTab, an empty tab is accepted only if it is an offered key.
        if (state.filters.none { it.key == value }) return
        state = state.copy(loading = true, voucherTab = value)
        reload()
    }

    fun loadMore() {
        // Paging is refused during a first-page load, while another page is loading, or when no
        // more pages exist.
        if (state.loadingMore || !state.hasMore || state.loading || !isCurrentUser()) return
        state = state.copy(loadingMore = true, moreError = null)
        // The page, filter and tab are read before the launch, so the request matches what was on
        // screen when paging began.
        val nextPage = state.page + 1
        val previousFilter = state.filter
        val previousVoucherTab = state.voucherTab
        loadMoreJob = viewModelScope.launch {
            if (mode == "hall") {
                // A blank filter is sent as null, which requests the unfiltered list.
                when (val result = container.gameService.listActivities(nextPage, previousFilter.ifBlank { null })) {
                    is LoadResult.Success -> if (isCurrentUser()) state = state.copy(
                        activities = (state.activities + result.value.items).distinctBy { it.id },
                        page = result.value.page,
                        hasMore = result.value.hasMorePages
                    )
                    is LoadResult.Failure -> if (isCurrentUser()) state = state.copy(moreError = ErrorMessages.describe(result.error))
                }
            } else {
                when (val result = container.gameService.listVouchers(nextPage, previousVoucherTab.ifBlank { null })) {
                    is LoadResult.Success -> if (isCurrentUser()) {
                        // The requested tab is no longer offered; reload with the first available one.
                        if (previousVoucherTab.isNotEmpty() && !result.value.matchesFilter(previousVoucherTab)) {
                            // Falls back to the first offered tab, or to empty when none is
                            // offered. reload cancels this job and resets loadingMore, which is
                            // why the return skips the reset below.
                            val first = result.value.filters.firstOrNull()?.key
                            state = state.copy(
                                loading = true,
                                filters = result.value.filters,
                                voucherTab = first.orEmpty()
                            )
                            reload()
                            return@launch
                        }
                        // distinctBy keeps the first occurrence, so items that shift between pages
                        // are not duplicated, e.g. [a,b] plus [b,c] gives [a,b,c].
                        state = state.copy(
                            vouchers = (state.vouchers + result.value.items).distinctBy { it.voucherId },
                            page = result.value.page,
                            hasMore = result.value.hasMorePages,
                            filters = result.value.filters
                        )
                    }
                    is LoadResult.Failure -> if (isCurrentUser()) state = state.copy(moreError = ErrorMessages.describe(result.error))
                }
            }
            // This is reached after success or failure, but not after a cancellation or the early
            // return above.
            state = state.copy(loadingMore = false)
        }
    }

    fun reload() {
        if (state.busy || !isCurrentUser()) return
        refreshJob?.cancel()
        loadMoreJob?.cancel()
        state = state.copy(loadingMore = false)
        // Only this refresh is tracked; syncState calls made from actions run inside the action's
        // own coroutine.
        refreshJob = viewModelScope.launch { syncState() }
    }

    private suspend fun syncState() {
        coroutineScope {
            // The primary request and the progress request run in parallel, and both finish before
            // any state changes.
            val primaryJob = async {
                when (mode) {
                    "hall" -> container.gameService.listActivities(requiredDays = state.filter.ifBlank { null })
                    "vouchers" -> container.gameService.listVouchers(
                        status = state.voucherTab.ifBlank { null }
                    )
                    "activity" -> container.gameService.fetchActivity(requireNotNull(activityId))
                    else -> container.gameService.fetchVoucher(requireNotNull(activityId))
                }
            }
            // Progress is only fetched in the hall and activity modes.
            val progressJob = if (mode in setOf("hall", "activity")) {
                async { container.gameService.fetchGiftState() }
            } else null
            val primaryResult = primaryJob.await()
            val progressResult = progressJob?.await()
            if (!isCurrentUser()) return@coroutineScope
            // When progress fails, the previous progress is kept and the error is set at the end
            // instead.
            val progress = (progressResult as? LoadResult.Success)?.value ?: state.progress
            // The error is cleared first, so only failures from this round are shown.
            state = state.copy(loading = false, error = null, progress = progress)
            when (primaryResult) {
                is LoadResult.Success -> when (val value = primaryResult.value) {
                    is Page<*> -> if (mode == "hall") {
                        // The selected filter is no longer offered; reload without it.
                        if (state.filter.isNotEmpty() && !value.matchesFilter(state.filter)) {
                            state = state.copy(
                                filters = value.filters,
                                filter = ""
                            )
                            // The recursion runs once, because an empty filter skips this branch.
                            syncState()
                            return@coroutineScope
                        }
                        state = state.copy(
                            activities = value.items.filterIsInstance<GiftActivity>(),
                            page = 1,
                            hasMore = value.hasMorePages,
                            filters = value.filters
                        )
                    } else {
                        // The current tab is kept if it is still offered, else the first offered
                        // tab is used, else empty. For example, tab "b" with filters [a,c] becomes
                        // "a" and triggers a refetch. An empty result keeps these items without
                        // refetching.
                        val selected = value.filters.firstOrNull { it.key == state.voucherTab }?.key
                            ?: value.filters.firstOrNull()?.key.orEmpty()
                        if (selected != state.voucherTab) {
                            state = state.copy(
                                loading = selected.isNotEmpty(),
                                filters = value.filters,
                                voucherTab = selected
                            )
                            if (selected.isNotEmpty()) {
                                syncState()
                                return@coroutineScope
                            }
                        }
                        state = state.copy(
                            vouchers = value.items.filterIsInstance<ProductVoucher>(),
                            page = 1,
                            hasMore = value.hasMorePages,
                            filters = value.filters
                        )
                    }
                    is GiftActivity -> {
                        // The progress entry is used when it belongs to this activity. Otherwise
                        // an existing participation is kept only if it is for this activity and
                        // already "REWARDED"; in every other case the participation becomes null.
                        val matchingParticipation = state.progress?.current
                            ?.takeIf { it.activityId == value.id }
                            ?: state.participation?.takeIf {
                                it.activityId == value.id &&
                                    it.status == "REWARDED"
                            }
                        state = state.copy(activity = value, participation = matchingParticipation)
                    }
                    is ProductVoucher -> state = state.copy(voucher = value)
                    else -> Unit
                }
                is LoadResult.Failure -> state = state.copy(error = ErrorMessages.describe(primaryResult.error))
            }
            // This runs last, so a progress error overrides a primary error.
            if (progressResult is LoadResult.Failure) {
                state = state.copy(error = ErrorMessages.describe(progressResult.error))
            }
        }
    }

    init {
        // The first load starts at construction, subject to the same user check as every other
        // load.
        reload()
    }
}
