/*
 * Runs the welfare-claim screen for the signed-in user. It holds a Compose-observed WelfareState,
 * loads the welfare summary on creation, and runs the claim, reservation and retry actions in
 * viewModelScope. A network result is applied only if the session user still equals the user
 * captured at construction, so a user switch during a request leaves the state alone. A claim flow
 * either polls the claim directly or, for other statuses, first shows a rewarded ad from the
 * matching config slot and then polls. Polling ends by reloading the summary, and each summary
 * reload schedules the next automatic reload.
 */
package app.ui.discover

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.AppContainer
import app.core.AppResult
import app.error.ErrorMapper
import app.model.AdType
import app.time.DateFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WelfareClaimViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Captured once, so a session that starts with a null user makes matchesCurrentUser false and
     * turns every action into a no-op.
     */
    private val userId = container.session.currentUserId()
    /**
     * Prevents overlapping summary loads, and the finally block resets it so the scheduled refresh
     * can start a new load.
     */
    private var loadStarted = false
    private var refreshJob: Job? = null
    /**
     * Reward record ids already announced during this ViewModel's life; add returns false for a
     * repeated id.
     */
    private val processedIds = linkedSetOf<String>()
    var uiState by mutableStateOf(WelfareState())
        private set

    init {
        loadInitialClaim()
    }

    companion object

    fun loadInitialClaim() {
        // This is public and is also the target of the timed refresh in loadClaim.
        if (loadStarted || !matchesCurrentUser()) return
        loadStarted = true
        viewModelScope.launch {
            try {
                loadClaim()
            } finally {
                loadStarted = false
            }
        }
    }

    fun claimItem(kind: String, target: String) {
        // The shared loading flag lets only one of claimItem, reserveClaim, claimReward and
        // retryClaim run at a time.
        if (uiState.loading || !matchesCurrentUser()) return
        uiState = uiState.copy(loading = true)
        viewModelScope.launch {
            try {
                val result = container.welfareApi.claimWelfare(kind, target)
                if (!matchesCurrentUser()) return@launch
                when (result) {
                    is AppResult.Failure -> uiState = uiState.copy(message = ErrorMapper.toMessage(result.exception))
                    is AppResult.Ok -> {
                        val claim = result.value
                        uiState = uiState.copy(claim = claim)
                        // These statuses need no ad, so the claim goes straight to polling; any
                        // other status goes through the rewarded-ad path.
                        if (claim.status in listOf("PENDING", "HELD", "CREDITED", "REJECTED", "EXPIRED")) {
                            pollClaimStatus(claim.id)
                        } else {
                            // A failed config fetch is handled the same way as a missing or
                            // disabled config.
                            val config = (container.adsRepository.fetchConfig() as? AppResult.Ok<app.model.AppConfig>)?.value
                            // A slot counts only if both its code and its platform match the
                            // claim.
                            val slot = config?.slotsFor(AdType.REWARD)?.firstOrNull { it.code == claim.adSlotCode && it.platform == claim.adPlatformCode }
                            if (config == null || slot == null || config.isDisabled) {
                                uiState = uiState.copy(message = "暂时无法领取，请稍后重试", claim = null)
                            } else {
                                val ad = container.adRepository.showAd(slot.copy(scene = claim.adScene), false)
                                if (!matchesCurrentUser()) return@launch
                                // When the ad fails, the claim is cleared and the summary is
                                // reloaded so the screen shows the server's view of what can still
                                // be claimed.
                                if (!ad.isSuccess) {
                                    uiState = uiState.copy(message = "本次领取未完成，资格已保留", claim = null)
                                    loadClaim()
                                } else {
                                    container.adsRepository.initialize()
                                    pollClaimStatus(claim.id)
                                }
                            }
                        }
                    }
                }
            } finally {
                // Loading is reset only for the same user, because a changed user has already been
                // left out of every state update.
                if (matchesCurrentUser()) uiState = uiState.copy(loading = false)
            }
        }
    }

    fun reserveClaim() {
        if (uiState.loading || !matchesCurrentUser()) return
        uiState = uiState.copy(loading = true)
        viewModelScope.launch {
            try {
                when (val result = container.welfareApi.getReservations()) {
                    is AppResult.Ok -> if (matchesCurrentUser()) {
                        // The claim date shown here comes from the result of the call.
                        uiState = uiState.copy(message = "预约成功，${result.value.claimDate} 可领取")
                        loadClaim()
                    }
                    is AppResult.Failure -> if (matchesCurrentUser()) uiState = uiState.copy(message = ErrorMapper.toMessage(result.exception))
                }
            } finally {
                if (matchesCurrentUser()) uiState = uiState.copy(loading = false)
            }
        }
    }

    fun claimReward() {
        // Without a claim in the state there is nothing to poll, so the call returns at once.
        val claim = uiState.claim ?: return
        if (uiState.loading) return
        uiState = uiState.copy(loading = true)
        viewModelScope.launch {
            try {
                pollClaimStatus(claim.id)
            } finally {
                if (matchesCurrentUser()) uiState = uiState.copy(loading = false)
            }
        }
    }

    fun retryClaim(id: String) {
        if (uiState.loading || !matchesCurrentUser()) return
        uiState = uiState.copy(loading = true)
        viewModelScope.launch {
            try {
                pollClaimStatus(id)
            } finally {
                if (matchesCurrentUser()) uiState = uiState.copy(loading = false)
            }
        }
    }

    /**
     * Only the claim is cleared here, while clearError clears the message.
     */
    fun dismissMessage() { uiState = uiState.copy(claim = null) }
    fun clearError() { uiState = uiState.copy(message = null) }

    private suspend fun loadClaim() {
        when (val result = container.welfareApi.getWelfare()) {
            is AppResult.Ok -> if (matchesCurrentUser()) {
                val welfare = result.value
                uiState = uiState.copy(summaryLoading = false, summary = welfare, summaryError = null)
                // The old timer is cancelled so that a new summary replaces the pending reload
                // instead of adding a second one.
                refreshJob?.cancel()
                val refreshAt = DateFormatter.parse(welfare.nextRefreshAt)?.toEpochMilli()
                val serverTime = DateFormatter.parse(welfare.serverTime)?.toEpochMilli()
                // Reload once the server-side refresh time has passed, waiting at least half a second.
                if (refreshAt != null && serverTime != null) {
                    // Both times come from the server, so the device clock plays no part. For
                    // example, refresh at 10:00:05 and server time 10:00:00 give a wait of 5000
                    // ms, and a refresh time already in the past gives 500 ms. If either time
                    // fails to parse, no reload is scheduled.
                    refreshJob = viewModelScope.launch { delay((refreshAt - serverTime).coerceAtLeast(500)); loadInitialClaim() }
                }
            }
            is AppResult.Failure -> if (matchesCurrentUser()) uiState = uiState.copy(summaryLoading = false, summaryError = ErrorMapper.toMessage(result.exception))
        }
    }

    private fun matchesCurrentUser(): Boolean = userId != null && userId == container.session.currentUserId()

    // Queries the claim up to four times while it is still pending, then reloads the summary.
    private suspend fun pollClaimStatus(claimId: String) {
        // Attempts 0 to 3 wait 500 ms between queries, and there is no wait after the last. A
        // claim that stays PENDING therefore takes about 1.5 s of delays before the reload at the
        // end.
        repeat(4) { attempt ->
            when (val result = container.welfareApi.getClaim(claimId)) {
                is AppResult.Failure -> {
                    // A failed query keeps the claim in the state for a retry and skips the
                    // summary reload.
                    if (matchesCurrentUser()) uiState = uiState.copy(message = "查询失败，领取记录已保留，可重试查询")
                    return
                }
                is AppResult.Ok -> {
                    if (!matchesCurrentUser()) return
                    val claim = result.value
                    uiState = uiState.copy(claim = claim)
                    // Each credited record is announced only once.
                    if (claim.status == "CREDITED" && claim.rewardRecordId != null && processedIds.add(claim.rewardRecordId)) {
                        container.rewardNotifier.notifyReward(claim.rewardTitle, claim.rewardAmount)
                    }
                    // Only PENDING and READY keep polling. Every other status is final, so the
                    // summary is reloaded and polling stops.
                    if (claim.status !in listOf("PENDING", "READY")) {
                        loadClaim()
                        return
                    }
                    if (attempt < 3) delay(500)
                }
            }
        }
        loadClaim()
    }
}
