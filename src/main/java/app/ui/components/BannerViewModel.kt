/*
 * Drives one banner slot through a load, attach and retry cycle, and keeps the current SlotState
 * in Compose state for the UI. resume starts a load, and the eligibility check may publish a Slot.
 * The UI then gives a view to attachHost, which plays the banner into it. When a load finds
 * nothing or a play fails, ready is set so that scheduleRetry queues a backoff reload. Two
 * counters, generation for loads and hostSeq for attaches, are bumped on every cancel path, so a
 * coroutine that finishes late throws its result away; pause, dispose and a new session
 * reset the cycle.
 */
package app.ui.components

import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.AdDisplayConfig
import app.model.AdSlot
import app.model.SlotState
import app.startup.AppContainer
import ads.core.AdOutcome
import ads.core.BannerContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class BannerViewModel(
    eligibleArea: suspend (AdSlot?) -> SlotState?,
    playBanner: suspend (AdSlot, ViewGroup) -> AdOutcome
) : ViewModel() {
    private var stopped = false
    /**
     * Each load, pause and dispose bumps this, and a load whose captured value no longer matches
     * has been superseded.
     */
    private var generation = 0
    /**
     * Plays the same role as generation for attach jobs; clearHost and dispose also bump it.
     */
    private var hostSeq = 0
    /**
     * True only when a retry is wanted, and scheduleRetry does nothing while it is false.
     */
    private var ready = false
    private var started = false
    private var loadJob: Job? = null
    private var retryCount = 0
    private var host: ViewGroup? = null
    private var attachJob: Job? = null
    private var hostJob: Job? = null
    private val bannerState = mutableStateOf<SlotState>(SlotState.None)
    val state: SlotState get() = bannerState.value
    private val eligibilityCheck: suspend (AdSlot?) -> SlotState? = eligibleArea
    private val bannerPlayer: suspend (AdSlot, ViewGroup) -> AdOutcome = playBanner

    constructor(
        container: AppContainer,
        pageCode: String,
        pageInstance: String
    ) : this(
        { adSlot: AdSlot? ->
            container.loadBannerAd(
                pageCode,
                pageInstance,
                adSlot
            )
        },
        container.payHandler::playAd
    ) {
        // 会话版本变化（跳过首个值）时重置重试并重新加载
        viewModelScope.launch {
            container.storage.sessionVersion
                .drop(1)
                .collect {
                    loadJob?.cancel()
                    loadJob = null
                    // Clearing stopped lets a refresh start loading again, even after dispose.
                    stopped = false
                    retryCount = 0
                    (host as? BannerContainer)?.let {
                        // clearHost must run before release, while this view still matches host,
                        // so that the attach job is cancelled and host is nulled.
                        clearHost(it)
                        it.release()
                    }
                    updateState(SlotState.None)
                    if (started)
                        loadBanner()
                }
        }
    }

    /**
     * 加载横幅广告：仅当已有宿主且没有进行中的挂载任务时，才把当前广告位交给资格检查
     */
    private fun loadBanner() {
        val seq = ++generation
        hostJob?.cancel()
        hostJob = viewModelScope.launch {
            // The current slot is withheld while an attach is running, and also when no host is
            // set.
            val adSlot = if (attachJob?.isActive != true) (state as? SlotState.Slot)?.slot else null
            val newState = eligibilityCheck(adSlot.takeIf { this@BannerViewModel.host != null })
            // The result is dropped if the model was paused or disposed, or if a newer load has
            // started since.
            if (!started || stopped || seq != generation) return@launch
            // A non-null state is published and ends the retry chain, because scheduleRetry then
            // sees ready false.
            ready = newState == null
            newState?.let(::updateState)
            scheduleRetry()
        }
    }

    /**
     * 将当前广告位挂载到指定视图并播放横幅
     */
    fun attachHost(host: ViewGroup) {
        val slot = (state as? SlotState.Slot)?.slot ?: return

        // An inactive model takes no host, so the view is released at once and the slot is
        // dropped.
        if (!started) {
            // 未处于活动状态时直接释放传入的视图
            (host as? BannerContainer)?.release()
            updateState(SlotState.None)
            return
        }

        val seq = ++hostSeq
        this.host = host
        attachJob?.cancel()
        attachJob = viewModelScope.launch {
            val bannerSlot = slot.copy(scene = "tab_banner")
            val outcome = bannerPlayer(bannerSlot, host)
            // A newer attach, clearHost or dispose has bumped hostSeq, which makes this outcome
            // stale.
            if (seq != hostSeq) return@launch

            updateState(if (outcome == AdOutcome.Completed) SlotState.Slot(slot) else SlotState.None)
            // Completed and Blocked outcomes stop retries, and any other failure allows one.
            ready = (outcome != AdOutcome.Completed && outcome !is AdOutcome.Blocked)
            if (outcome == AdOutcome.Completed) retryCount = 0
            scheduleRetry()
        }
    }


    /**
     * 停止横幅加载并取消所有任务
     */
    fun dispose() {
        stopped = true
        // Bumping both counters here and below makes any load or attach that is still finishing
        // return without touching state.
        generation++

        // 取消进行中的加载任务
        hostJob?.cancel()

        hostSeq++
        // 取消挂载任务
        attachJob?.cancel()
        // 取消重试任务
        loadJob?.cancel()
        ready = false

        // 重置为无广告状态
        updateState(SlotState.None)
    }

    /**
     * 释放宿主：只有传入的 [host] 仍是当前宿主时才释放，
     * 随后重置状态并安排重试。
     */
    internal fun releaseHost(host: BannerContainer) {
        // A view that was already replaced is left alone, so tearing down an old view cannot clear
        // the newer host.
        if (this.host != host) return
        clearHost(host)
        host.release()
        updateState(SlotState.None)
        ready = true
        scheduleRetry()
    }

    /**
     * 暂停：停止加载与重试
     */
    fun pause() {
        started = false
        generation++  // bump generation so stale loadBanner closures are no-ops
        hostJob?.cancel()
        loadJob?.cancel()
        loadJob = null

        // 挂载任务仍在进行时释放当前宿主
        if (attachJob?.isActive == true) {
            (host as? BannerContainer)?.let {
                clearHost(it)
                it.release()
            }
            updateState(SlotState.None)
        }
    }

    /**
     * 放弃当前宿主：取消挂载任务并清空 host 引用，但不调用 release，由调用方负责释放。
     */
    internal fun clearHost(host: BannerContainer) {
        if (this.host != host) return
        // If the cancelled attach is already past the play call, it sees the new hostSeq and
        // discards its outcome.
        hostSeq++
        attachJob?.cancel()
        this.host = null
    }

    /**
     * 恢复：开始加载横幅
     */
    fun resume() {
        // Repeated calls do nothing until pause clears started.
        if (started) return
        started = true
        retryCount = 0
        // 已停止时不再加载
        if (!stopped){
            loadBanner()
        }
    }

    /**
     * 按指数退避安排下一次加载
     */
    fun scheduleRetry() {
        // Guard: (1) must be active and not stopped, (2) ready for a retry, (3) retry budget available,
        // (4) no in-flight backoff job is already counting down.
        if (!started || stopped || !ready) return
        // No retry runs once the retry limit is reached, and no second countdown is stacked on top
        // of an active one.
        if (retryCount >= AdDisplayConfig.bannerRetryLimit || loadJob?.isActive == true) return
        // Exponential backoff: doubles wait time each retry.
        loadJob = viewModelScope.launch {
            // The wait doubles with each attempt: with a 1000 ms interval, retryCount values of 0,
            // 1 and 2 wait 1000, 2000 and 4000 ms.
            delay(AdDisplayConfig.bannerRequestIntervalMs * (1L shl retryCount))
            // The count rises before loading, so the next failure waits twice as long.
            retryCount++
            loadJob = null
            loadBanner()
        }
    }

    /**
     * 更新UI缓存状态
     */
    fun updateState(newState: SlotState) {
        bannerState.value = newState
    }
}
