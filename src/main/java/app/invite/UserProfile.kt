/*
 * Tracks one account's registration reward as Compose state. claimReward sends a claim, or a
 * status fetch when the last outcome is unknown. syncRewardStatus fetches status when
 * queryClaimStatus finds nothing loaded yet. Both paths feed onClaimResult, which records a newly
 * confirmed claim and plays its sound once. Every async result is dropped if storage has since
 * moved to another account or region.
 */
package app.invite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.model.RegistrationReward
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 注册奖励的查询与领取状态，只对创建时的账号与地区生效
class RewardClaimController(private val container: AppContainer, private val scope: CoroutineScope) {
    /**
     * Blocks overlapping status fetches. It is cleared in finally, so a failed fetch does not
     * block later ones.
     */
    private var syncing = false
    /**
     * Every claim and fetch bumps this, so a fetch whose number is no longer current discards its
     * result. For example, a fetch started as 3 is ignored once a claim moves this to 4.
     */
    private var requestSeq = 0
    /**
     * Captured once here; accountMatches compares live storage against this and regionId.
     */
    private val accountId = container.storage.userId
    private val regionId = container.storage.regionId
    @get:JvmName("claimStateValue")
    var claimState by mutableStateOf<RegistrationReward?>(null)
        private set
    private val message = mutableStateOf<String?>(null)
    private val loading = mutableStateOf(false)
    /**
     * Set by queryClaimStatus. A switch to CLAIMED counts as a fresh claim only while this is set.
     */
    @get:JvmName("resultPendingValue")
    var resultPending by mutableStateOf(false)
        private set
    /**
     * True after a failure with a negative code, meaning the claim outcome is unknown. While true,
     * the next claimReward fetches instead of claiming.
     */
    private val claimable = mutableStateOf(false)

    fun claimReward() {
        // Ignores taps while a request runs, or after storage has switched account or region.
        if (loading.value || !accountMatches()) return
        loading.value = true
        requestSeq++
        scope.launch {
            try {
                // 上次领取结果待确认时只查询，不再重复领取
                val result = if (claimable.value) container.sessionService.fetchRegistrationReward() else container.sessionService.claimRegistrationReward()
                // Drops the result if the account or region changed while the request was in
                // flight.
                if (!accountMatches()) return@launch
                when (result) {
                    is LoadResult.Success -> onClaimResult(result.value)
                    is LoadResult.Failure -> {
                        // Code 30004 is stored as an UNAVAILABLE state with amount 0, and it
                        // clears the retry flag.
                        if (result.error.code == 30004) {
                            claimState = RegistrationReward("UNAVAILABLE", 0, null)
                            claimable.value = false
                            message.value = null
                        } else {
                            // A negative code, e.g. -1, sets claimable and shows the confirm
                            // prompt. A code of zero or above shows the server message and clears
                            // claimable.
                            claimable.value = result.error.code < 0
                            message.value = if (claimable.value) "领取结果待确认，请先查询领取结果" else result.error.message
                        }
                    }
                }
            } finally {
                loading.value = false
            }
        }
    }

    private fun onClaimResult(result: RegistrationReward) {
        // The previous state null or PENDING, with the new state CLAIMED, gives true. A repeated
        // CLAIMED gives false, so the ledger entry and sound run once.
        val justClaimed = resultPending && claimState?.status != "CLAIMED" && result.status == "CLAIMED"
        claimState = result
        message.value = null
        claimable.value = false
        if (result.status == "CLAIMED") {
            resultPending = false
            if (justClaimed) {
                val transactionId = result.transactionId
                // The ledger entry needs a transaction id. The sound plays even without one.
                if (transactionId != null) container.receiptLedger.recordTransaction(container.storage.sessionVersion.value, transactionId, "注册奖励", result.amount)
                container.receiptLedger.playSound("注册奖励", result.amount)
            }
        }
    }

    fun queryClaimStatus() {
        if (loading.value) return
        resultPending = true
        // Fetches only when no state is known yet. Otherwise the pending flag waits for the next
        // result.
        if (claimState == null) syncRewardStatus()
    }

    fun needsClaimRetry(): Boolean = claimState?.status == "PENDING" && accountId != null && !container.storage.isAccountStored(accountId)

    fun syncRewardStatus() {
        if (syncing || loading.value || accountId == null) return
        syncing = true
        // A claim started later changes requestSeq, which makes this fetch stale.
        val expectedSeq = ++requestSeq
        scope.launch {
            try {
                when (val result = container.sessionService.fetchRegistrationReward()) {
                    is LoadResult.Success -> if (accountMatches() && expectedSeq == requestSeq) onClaimResult(result.value)
                    is LoadResult.Failure -> {
                        // A failure shows a message only when reward config is not loaded.
                        // Otherwise it stays silent.
                        if (accountMatches() && expectedSeq == requestSeq && !container.storage.isRewardConfigLoaded()) {
                            message.value = "注册奖励资格暂未加载，请重试"
                        }
                    }
                }
            } finally {
                syncing = false
            }
        }
    }

    private fun accountMatches(): Boolean = container.storage.userId == accountId && container.storage.regionId == regionId
    /**
     * Does nothing when no account was captured.
     */
    fun clearStoredAccount() { (accountId ?: return).let(container.storage::clearAccount) }
    /**
     * Leaves the flag set during a request, so that request's result can still count as a fresh
     * claim.
     */
    fun resetPendingIfIdle() { if (!loading.value) resultPending = false }

    fun isLoading(): Boolean = loading.value
    fun getMessage(): String? = message.value
    fun getClaimState(): RegistrationReward? = claimState
    fun isClaimable(): Boolean = claimable.value
    fun isResultPending(): Boolean = resultPending

    // The names the registration reward dialog and host read.
    @get:JvmName("loadingValue")
    val isLoading: Boolean get() = loading.value
    @get:JvmName("claimableValue")
    val isClaimable: Boolean get() = claimable.value
    val message2: String? get() = message.value
    fun claim() = claimReward()
    fun dismiss() = resetPendingIfIdle()

    /** Keeps the account's claim on this device once its dialog was shown, so it does not pop up again by itself. */
    fun markShown() { (accountId ?: return).let(container.storage::keepAccount) }
}
