/*
 * Runs a reward box entry: it holds Compose state for box status, derived UI flags, history,
 * errors and the last unlock result, and fills it from the ads API. Both refresh and startUnlock
 * launch jobs on the given scope that run load. load fetches config, state and history
 * concurrently, then updateUiState derives openability, limits and the next available time, and
 * finally stored reward event ids are polled again. An unlock also plays a rewarded ad through
 * adFlow and turns its outcome and any grant statuses into a RewardBoxResult. Every async step
 * compares the storage session with the one captured at its start and drops its work if the
 * session changed.
 */
package app.reward

import androidx.compose.runtime.mutableStateOf
import app.startup.AppContainer
import app.startup.LoadResult
import app.util.DateFormatter
import ads.core.RewardController
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import app.model.AdConfig
import app.model.AdDecider
import app.ads.WatchRecord
import app.model.AdDisplayConfig
import app.model.AdRewardStatus
import app.model.AdType
import app.model.RewardBoxState
import app.net.ErrorMessages

/**
 * onMessage receives user-facing notices, and adFlow defaults to the container's reward
 * controller.
 */
class RewardBoxController internal constructor(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val adFlow: RewardController = container.payHandler,
) {
    /**
     * Each holder is Compose state read through the public getters, and writes go only through the
     * private setters below.
     */
    private val uiStateHolder = mutableStateOf(RewardFabData())
    private val boxStateHolder = mutableStateOf<RewardBoxState?>(null)
    private val promptVisibleHolder = mutableStateOf(false)
    private val resultHolder = mutableStateOf<RewardBoxResult?>(null)
    private val historyHolder = mutableStateOf<List<WatchRecord>>(emptyList())
    private val loadErrorHolder = mutableStateOf<String?>(null)
    private val historyErrorHolder = mutableStateOf<String?>(null)
    private val refreshingHolder = mutableStateOf(false)

    /**
     * At most one load runs at a time, because refresh cancels the previous refreshJob and
     * startUnlock cancels it and refuses to start while unlockJob is active.
     */
    private var refreshJob: Job? = null
    private var unlockJob: Job? = null
    /**
     * Keeps the last successfully fetched config across later failed loads and is cleared only on
     * a session change.
     */
    private var adConfig: AdConfig? = null

    // Difference between the server clock and the local clock.
    private var serverTimeOffset = 0L
    /**
     * Identifies the session that the current state belongs to, and finally blocks compare against
     * it so a job from an old session cannot clear the refreshing flag of a newer one.
     */
    private var activeSession = container.storage.sessionVersion.value

    /**
     * Collects refreshEvents for the lifetime of scope, so every emission triggers refresh,
     * including the one a finished unlock emits.
     */
    init {
        scope.launch {
            container.refreshEvents.collect {
                refresh()
            }
        }
    }

    fun loadErrorMessage(): String? = loadErrorHolder.value

    fun history(): List<WatchRecord> = historyHolder.value

    fun historyErrorMessage(): String? = historyErrorHolder.value

    /**
     * Converts the server's nextAt to the local clock: with nextAt 10_000 and an offset of 2_000
     * (server ahead), this returns 8_000.
     */
    fun localNextAt(): Long? {
        return boxState()?.nextAvailableAt?.minus(serverTimeOffset)
    }

    fun isRefreshing(): Boolean = refreshingHolder.value

    fun result(): RewardBoxResult? = resultHolder.value

    /**
     * A missing box state comes first, then the daily limit, then an openable state, then a
     * countdown; a "cooling" state with no future nextAvailableAt falls through to the updating
     * text.
     */
    fun statusText(now: Long): String {
        val state = boxState() ?: return "正在获取盲盒状态…"
        if (uiState().dailyDone) {
            return "今天的盲盒已领完，明天再来"
        }
        val nextAvailableAt = uiState().nextAvailableAt
        if (state.reason != "cooling" && (nextAvailableAt == null || nextAvailableAt <= now)) {
            return if (uiState().playable) {
                "可继续开启"
            } else {
                loadErrorMessage() ?: state.message
            }
        }
        if (nextAvailableAt != null && nextAvailableAt > now) {
            // The shown time adds the offset back to give server time, while the countdown rounds
            // up so 1_500 ms left becomes (1500+999)/1000 = 2 seconds and never 0 while waiting.
            return "下次开启 · " +
                DateFormatter.format(Instant.ofEpochMilli(nextAvailableAt + serverTimeOffset).toString()) +
                "（" + formatTime(((nextAvailableAt - now + 999) / 1000).toInt()) + "）"
        }
        return "正在更新盲盒状态…"
    }

    /**
     * The automatic path keeps the previous result and may stop at a confirmation prompt instead
     * of playing the ad.
     */
    fun autoUnlock() {
        startUnlock(true)
    }

    fun unlock() {
        startUnlock(false)
    }

    /**
     * Reset runs first so a new session starts from cleared state, and nothing loads while the
     * session token is null or blank.
     */
    fun refresh() {
        resetIfSessionChanged()
        val session = container.storage.sessionVersion.value
        val code = container.storage.token
        if (code.isNullOrBlank()) {
            return
        }
        refreshJob?.cancel()
        refreshJob = scope.launch {
            setRefreshing(true)
            try {
                load(session)
            } finally {
                if (activeSession == session) {
                    setRefreshing(false)
                }
            }
        }
    }

    /**
     * The config, state and history requests run in parallel inside coroutineScope, and history is
     * fetched only when the reward_video section enables show_history. All three are awaited
     * before the session check, so results from an old session are discarded together.
     */
    private suspend fun load(session: Long) {
        coroutineScope {
            val configDeferred = async { container.rewardProcessor.fetchConfig() }
            val stateDeferred = async { container.rewardProcessor.fetchRewardBox() }
            val section = container.remoteConfig.style?.getPage("reward_video")
            val historyDeferred = async {
                if (section?.readBoolean("show_history") != true) {
                    null
                } else {
                    container.rewardProcessor.fetchWatchHistory(section.readIntOrDefault("history_count", 20))
                }
            }
            val configResult = configDeferred.await()
            val stateResult = stateDeferred.await()
            val historyResult = historyDeferred.await()
            if (container.storage.sessionVersion.value != session) {
                return@coroutineScope
            }
            val stateFailure = stateResult as? LoadResult.Failure
            // A state failure with code 80000 hides the entry, clears box state and the prompt,
            // and skips the rest, including status polling.
            if (stateFailure != null && stateFailure.error.code == 80000) {
                setUiState(RewardFabData(visible = false))
                setBoxState(null)
                setPromptVisible(false)
                return@coroutineScope
            }
            // A state failure takes priority over a config failure, and the error clears when
            // neither failed; it must be set before updateUiState because canOpen requires no load
            // error.
            setLoadError(
                when {
                    stateFailure != null -> ErrorMessages.format(stateFailure.error)
                    configResult is LoadResult.Failure -> ErrorMessages.format(configResult.error)
                    else -> null
                },
            )
            if (configResult is LoadResult.Success) {
                adConfig = configResult.data
            }
            if (stateResult is LoadResult.Success) {
                setBoxState(stateResult.data)
                // Example: a serverTime of 1_000_500 read at local 1_000_000 gives an offset of
                // 500.
                serverTimeOffset = stateResult.data.serverNow - System.currentTimeMillis()
            }
            val current = uiState()
            // A fetched state decides visibility (enabled and not "new_user"); otherwise the
            // config's showEntry decides it; if both failed, the previous value stays.
            val visible = when {
                stateResult is LoadResult.Success ->
                    stateResult.data.visible && stateResult.data.reason != "new_user"
                configResult is LoadResult.Success -> configResult.data.strategy.rewardFabEnabled
                else -> uiState().visible
            }
            setUiState(current.copy(visible = visible))
            val historyFailure = historyResult as? LoadResult.Failure
            setHistoryError(historyFailure?.let { ErrorMessages.format(it.error) })
            if (historyResult is LoadResult.Success) {
                setHistory(historyResult.data)
            }
            // This step runs after state, config and error are stored because it reads all three,
            // and then it polls tracked events.
            updateUiState()
            refreshRewardStatuses(session)
        }
    }

    /**
     * Polls each stored event id one after another and stops at the first session change; a failed
     * fetch leaves that id stored for the next pass.
     */
    private suspend fun refreshRewardStatuses(session: Long) {
        val key = container.storage.userId ?: return
        val eventIds = container.storage.rewardIds(key)
        for (eventId in eventIds) {
            val status = container.rewardProcessor.fetchRewardStatus(eventId)
            if (container.storage.sessionVersion.value != session) {
                break
            }
            if (status is LoadResult.Success) {
                applyGrantStatus(key, status.data)
            }
        }
    }

    private fun setBoxState(v: RewardBoxState?) {
        boxStateHolder.value = v
    }

    private fun setUiState(v: RewardFabData) {
        uiStateHolder.value = v
    }

    private fun setPromptVisible(v: Boolean) {
        promptVisibleHolder.value = v
    }

    private fun setLoadError(v: String?) {
        loadErrorHolder.value = v
    }

    private fun setHistory(v: List<WatchRecord>) {
        historyHolder.value = v
    }

    private fun setHistoryError(v: String?) {
        historyErrorHolder.value = v
    }

    private fun setRefreshing(v: Boolean) {
        refreshingHolder.value = v
    }

    private fun setResult(v: RewardBoxResult?) {
        resultHolder.value = v
    }

    /**
     * The loading flag and an active unlockJob both block re-entry, and a reward key is required.
     * The pending refresh is cancelled because the unlock runs its own load, and a manual unlock
     * clears the previous result at once.
     */
    fun startUnlock(auto: Boolean) {
        resetIfSessionChanged()
        if (uiState().loading) {
            return
        }
        val running = unlockJob
        if (running != null && running.isActive) {
            return
        }
        val key = container.storage.userId ?: return
        val session = container.storage.sessionVersion.value
        refreshJob?.cancel()
        setUiState(uiState().copy(loading = true))
        if (!auto) {
            setResult(null)
        }

        unlockJob = scope.launch {
            var notifyRefresh = false
            try {
                setRefreshing(true)
                try {
                    // The fresh load is bounded by the ad loading timeout; on timeout the user is told
                    // and the outer finally still clears loading.
                    val ready = withTimeoutOrNull(AdDisplayConfig.adLoadingTimeoutMs) {
                        load(session)
                        true
                    }
                    if (ready == null) {
                        onMessage("视频准备超时，请稍后重试")
                        return@launch
                    }
                } finally {
                    if (activeSession == session) {
                        setRefreshing(false)
                    }
                }
                if (container.storage.sessionVersion.value != session) {
                    return@launch
                }
                // With neither a box state nor a visible entry, the unlock ends silently.
                if (boxState() == null && !uiState().visible) {
                    return@launch
                }
                // When the config asks for confirmation, the automatic path only shows the prompt
                // and ends without playing the ad.
                if (auto) {
                    val config = adConfig
                    if (config != null && config.strategy.rewardConfirmRequired) {
                        setPromptVisible(true)
                        return@launch
                    }
                }
                setResult(null)
                val slot = uiState().slot
                if (!uiState().playable || slot == null) {
                    onMessage(loadErrorMessage() ?: boxState()?.message ?: "盲盒暂未开放")
                    return@launch
                }
                // Wait until no page transition is running before showing the ad.
                val settled = withTimeoutOrNull(AdDisplayConfig.adRecoveryGraceMs) {
                    container.navigation.transitioning.first { !it }
                }
                if (settled == null) {
                    onMessage("页面正在切换，请稍后重试")
                    return@launch
                }
                // Set only once the ad is about to be shown, so the finally block emits a refresh
                // only for attempts that reached the ad.
                notifyRefresh = true
                // The first callback hides the prompt, and the second appends the reported event
                // id to the stored list so refreshRewardStatuses can poll it later; both do
                // nothing after a session change.
                val outcome = adFlow.claimReward(
                    slot.copy(scene = "reward_box"),
                    false,
                    {
                        if (container.storage.sessionVersion.value == session) {
                            setPromptVisible(false)
                        }
                    },
                    { eventId: String ->
                        if (container.storage.sessionVersion.value == session) {
                            container.storage.saveRewardIds(key, container.storage.rewardIds(key) + eventId)
                        }
                    },
                )
                if (container.storage.sessionVersion.value != session) {
                    return@launch
                }
                // "incomplete" is used only when the ad did not complete and gave no event id; for
                // example, completed=false with eventId "e1" still gives "pending".
                val status = if (!outcome.success && outcome.eventId == null) "incomplete" else "pending"
                val message = if (outcome.success) {
                    "解锁完成，奖励核验中"
                } else {
                    outcome.message ?: "本次未完成解锁"
                }
                setResult(RewardBoxResult(status = status, message = message, eventId = outcome.eventId))
                val grantStatus = outcome.rewardStatus
                if (grantStatus != null) {
                    applyGrantStatus(key, grantStatus)
                }
                // The claim is made without a local notice, so the ad flow gives no feedback of its
                // own and the result message is shown as a notice.
                onMessage(result()?.message ?: "奖励核验中")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (container.storage.sessionVersion.value == session) {
                    setResult(RewardBoxResult(status = "failed", message = "解锁失败，请稍后重试"))
                }
                if (container.storage.sessionVersion.value == session) {
                    onMessage("解锁失败，请稍后重试")
                }
            } finally {
                if (container.storage.sessionVersion.value == session) {
                    setUiState(uiState().copy(loading = false))
                    updateUiState()
                    if (notifyRefresh) {
                        container.refreshEvents.tryEmit(Unit)
                    }
                }
            }
        }
    }

    /**
     * Cancels both jobs and returns every holder and the cached config to its initial value, and
     * refresh and startUnlock call it before doing anything else.
     */
    fun resetIfSessionChanged() {
        val current = container.storage.sessionVersion.value
        if (current != activeSession) {
            refreshJob?.cancel()
            unlockJob?.cancel()
            setUiState(RewardFabData())
            setBoxState(null)
            setResult(null)
            setHistory(emptyList())
            setPromptVisible(false)
            adConfig = null
            setHistoryError(null)
            setLoadError(null)
            setRefreshing(false)
            activeSession = current
        }
    }

    /**
     * Event ids leave storage once their status is outside the open set. A positive wallet amount
     * with a transaction id that storage records for the first time marks the reward as credited
     * and plays the reward sound through the receipt ledger.
     */
    private fun applyGrantStatus(key: String, s: AdRewardStatus) {
        // Statuses that are still open stay tracked for a later status refresh.
        if (s.status !in setOf("pending", "incomplete", "held", "awaiting_receipt", "awaiting_completion", "awaiting_price_auth", "held_policy")) {
            container.storage.saveRewardIds(key, container.storage.rewardIds(key) - s.eventId)
        }
        val tx = s.transactionId
        val cr = s.walletAmount > 0 && tx != null && container.storage.hasReward(key, tx)
        if (cr) container.receiptLedger.playSound("盲盒奖励", s.walletAmount, !isPromptVisible())
        val eh = result()
        // A status for another event does not replace the shown result: if the result holds event
        // "a", a status for "b" returns here, while a result without an event id is always
        // replaced.
        if (eh?.eventId != null && result()?.eventId != s.eventId) return
        // Skips a repeat of the same transaction while its animation is still flagged, so the
        // animation does not restart.
        if (result()?.transactionId == s.transactionId && result()?.animate == true) return

        setResult(
            RewardBoxResult(
                s.status,
                s.walletAmount,
                s.transactionId,
                cr,
                when (s.status) {
                    "expired" -> "本次观看核验已过期，未发放奖励"
                    "incomplete" -> "广告已关闭，未收到完成凭据"
                    "rejected" -> "本次核验未通过，未发放奖励"
                    "held" -> "奖励待审核，可稍后查看结果"
                    "no_reward" -> "本次核验完成，暂无到账奖励"
                    "awaiting_price_auth" -> "广告收益待核验，尚未到账"
                    "held_policy" -> "奖励结算暂缓，可稍后查看结果"
                    "credited" -> "盲盒奖励已到账"
                    else -> "解锁完成，奖励核验中"
                },
                s.eventId,
            ),
        )
    }

    /**
     * Without a box state the entry cannot open and shows the load error. Otherwise the slot is
     * the REWARD slot whose code matches the state's slotCode.
     */
    private fun updateUiState() {
        val r = boxState()
        val config = adConfig
        val visible = uiState().visible && r?.reason != "new_user"
        if (r == null) {
            setUiState(uiState().copy(visible = visible, playable = false, unavailableReason = loadErrorMessage()))
            return
        }
        val slot = config?.getSlotsOfType(AdType.REWARD)?.firstOrNull { it.code == r.slotCode }
        val localCount = if (slot != null) container.storage.getSlotIpu(slot.code, r.businessDay) else 0
        // Local watches not yet synced are added to the server count: 5 local, 3 synced and 4 on
        // the server give 2+4 = 6; the coercion keeps this from going negative when the local
        // count is behind.
        val todayCount = (localCount - r.deviceTodayCount).coerceAtLeast(0) + r.todayCount
        val slotReadyAt = if (slot != null) {
            // Example: a last watch at 100_000 with a 30 s cooldown gives 130_000.
            container.storage.getLastShownAt(slot.code) + slot.minIntervalSec * 1000L
        } else {
            0L
        }
        // The later of the server cooldown (converted to local time) and the slot cooldown wins,
        // and it is kept below only if it is still in the future.
        val nextAvailableAt = maxOf((r.nextAvailableAt ?: 0L) - serverTimeOffset, slotReadyAt)
        // The limit counts as reached when the server status says so, the counted watches reach a
        // positive dailyLimit, or stored IPU impressions reach a positive dailyIpuCap.
        val limitReached = r.reason == "daily_limit" ||
            (r.dailyLimit > 0 && todayCount >= r.dailyLimit) ||
            (config != null && config.strategy.dailyIpuCap > 0 &&
                container.storage.getTotalIpu(r.businessDay) >= config.strategy.dailyIpuCap)
        val blocked = config != null && slot != null &&
            AdDecider.findBlockReason(slot, container.storage, config.strategy, false) != null
        // Opening requires the server's openable flag, a matched slot, no block reason from
        // AdDecider, no reached limit and no load error.
        val canOpen = r.playable && slot != null && !blocked && !limitReached && loadErrorMessage() == null
        setUiState(
            RewardFabData(
                visible = visible,
                slot = slot,
                todayCount = todayCount,
                dailyLimit = r.dailyLimit,
                intervalSec = slot?.minIntervalSec ?: 0,
                playable = canOpen,
                unavailableReason = loadErrorMessage() ?: r.message,
                loading = uiState().loading,
                nextAvailableAt = nextAvailableAt.takeIf { it > System.currentTimeMillis() },
                dailyDone = limitReached,
            ),
        )
    }

    /**
     * Hides the prompt and stops the result animation together.
     */
    fun dismissPrompt() {
        setPromptVisible(false)
        clearResultAnimation()
    }

    /**
     * A null result stays null, and otherwise only the animate flag changes.
     */
    fun clearResultAnimation() {
        setResult(result()?.copy(animate = false))
    }

    fun boxState(): RewardBoxState? = boxStateHolder.value

    fun uiState(): RewardFabData = uiStateHolder.value

    fun isPromptVisible(): Boolean = promptVisibleHolder.value
}
