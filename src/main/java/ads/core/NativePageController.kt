/*
 * Drives one page's native ad slot. start fetches configuration, picks a showable slot and
 * publishes it; the host then mounts a BannerContainer through onViewAttached, and a render job
 * waits for the page to be in the foreground before playing the ad into it. Every coroutine
 * captures generation when it launches and checks isActive after each suspension, so reset, stop
 * or a change of the stored wallet id or version silently drops stale work. Failures go through
 * retryLoad, which clears the slot and reloads with exponential backoff. start must run before a
 * view is attached, because attaching needs currentSlot.
 */
package ads.core

import android.util.Log
import android.view.ViewGroup
import app.model.AdDecider
import app.model.AdDisplayConfig
import app.model.AdSlot
import app.model.AdType
import app.model.SlotState
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Page-bound native ad controller. It owns the page's configuration watch, the mounted view
 * reference and the load/render jobs.
 */
internal class NativePageController(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val page: String,
    private val scene: String,
    private val publish: (SlotState) -> Unit,
    private val play: suspend (AdSlot, ViewGroup) -> AdOutcome = container.payHandler::playAd,
) {
    /**
     * Incremented by every reset; each job compares its captured copy against it to tell whether
     * it is stale.
     */
    private var generation = 0
    private var stopped = false
    private var impressionSeq = 0
    private var configId: String? = null
    private var configVersion = 0L
    /**
     * Set to zero only in start, so retries from failed loads, renders and creatives all count
     * against one limit per start.
     */
    private var retryCount = 0
    private var currentSlot: AdSlot? = null
    /**
     * Held weakly so a detached view is not kept alive; releaseView clears and releases it.
     */
    private var viewRef: WeakReference<BannerContainer>? = null

    private var loadJob: Job? = null
    private var renderJob: Job? = null
    private var watchJob: Job? = null

    fun start() {
        // Starting the page invalidates all previous jobs and the retry state.
        reset()
        configId = container.storage.userId
        configVersion = container.storage.revisionFlow().value
        stopped = false
        retryCount = 0
        // Read after reset has already incremented generation, so only jobs launched by this start
        // match it.
        val startGeneration = generation
        // Stops the page once the stored configuration version changes.
        watchJob = scope.launch { container.storage.revisionFlow().first { it != configVersion }
            // The generation check keeps a watcher from an earlier start from stopping a newer
            // one.
            if (startGeneration == generation) stop() }
        loadJob = scope.launch { loadPolicy(startGeneration) }
    }

    fun stop() {
        stopped = true
        reset()
    }

    fun onViewAttached(view: ViewGroup) {
        val banner = view as? BannerContainer ?: return
        val slot = currentSlot ?: return
        // Reattaching the same banner does nothing; a different banner replaces the old one, which
        // is released first.
        if (banner === viewRef?.get() || stopped) return
        renderJob?.cancel()
        releaseView()
        viewRef = WeakReference(banner)
        val renderGeneration = generation
        renderJob = scope.launch {
            val state = container.rewardProcessor.presentation
                .first { !isActive(renderGeneration) || it.page == page && it.foreground && !it.instance.isBlank() }
            if (!isActive(renderGeneration)) return@launch
            val currentView = viewRef?.get()
            if (currentView !== banner || banner.released) return@launch
            val instanceId = state.instance
            val outcome = play(slot.copy(
                pageCode = page,
                pageInstance = instanceId,
                presentationAllowed = { isStillMounted(renderGeneration, banner, instanceId) },
                scene = scene,
            ), banner)
            if (!isActive(renderGeneration)) return@launch
            if (viewRef?.get() !== banner) return@launch
            when {
                outcome == AdOutcome.Completed -> logState("mounted")
                // Blocked or Skipped clears the slot without scheduling a retry.
                outcome is AdOutcome.Blocked || outcome == AdOutcome.Skipped -> {
                    // Only this controller's page loses its view.
                    logState("presentation_denied")
                    releaseView()
                    publish(SlotState.None)
                }
                else -> {
                    // Deferred and every other outcome are treated as retryable failures.
                    logState(if (outcome is AdOutcome.Deferred) "presentation_deferred" else "load_or_render_failed")
                    retryLoad(renderGeneration)
                }
            }
        }
    }

    private fun isStillMounted(renderGeneration: Int, view: BannerContainer, instanceId: String): Boolean =
        isActive(renderGeneration) && viewRef?.get() === view &&
            container.rewardProcessor.instanceId == instanceId && container.rewardProcessor.isForeground

    /** Retries loading when the creative of the currently mounted view failed. */
    fun onCreativeFailed(view: BannerContainer) {
        if (viewRef?.get() !== view || stopped) return
        logState("mounted_creative_failed")
        renderJob?.cancel()
        val failureGeneration = generation
        loadJob?.cancel()
        // Cancelling loadJob does not change generation, so the retry launched with
        // failureGeneration stays active.
        loadJob = scope.launch { retryLoad(failureGeneration) }
    }

    fun onViewDetached(view: ViewGroup) {
        if (view !== viewRef?.get()) return
        renderJob?.cancel()
        releaseView()
    }

    private suspend fun loadPolicy(requestGeneration: Int) {
        val result = container.rewardProcessor.fetchConfig(page)
        if (!isActive(requestGeneration)) return
        if (result is LoadResult.Failure) {
            logState("configuration_unavailable")
            retryLoad(requestGeneration)
            return
        }
        val config = (result as LoadResult.Success).value
        val next = if (config.adsDisabled || !config.isPageAllowed(AdType.NATIVE, page)) null else {
            AdDecider.findFirstShowable(config.getSlotsOfType(AdType.NATIVE), container.storage, config.strategy, false)
        }
        currentSlot = next
        if (next == null) {
            logState("policy_or_frequency_denied")
            publish(SlotState.None)
        } else publish(SlotState.Slot(next, ++impressionSeq))
    }

    private suspend fun retryLoad(requestGeneration: Int) {
        // The slot is cleared before waiting for the retry.
        releaseView()
        publish(SlotState.None)
        if (!isActive(requestGeneration)) return
        // Once the limit is reached, the slot stays None until start runs again.
        if (retryCount >= AdDisplayConfig.nativeRetryLimit) return
        // The delay doubles with each attempt because retryCount is read before it is incremented.
        // Counts 0, 1 and 2 wait the interval times 1, 2 and 4.
        delay(AdDisplayConfig.nativeRetryIntervalMs * (1L shl retryCount++))
        if (!isActive(requestGeneration)) return
        // Wait until this page is in the foreground again.
        container.rewardProcessor.presentation.first {
            !isActive(requestGeneration) || it.page == page && it.foreground
        }
        if (!isActive(requestGeneration)) return
        loadPolicy(requestGeneration)
    }

    private fun reset() {
        // The increment happens before the cancellations, so a job that runs before its
        // cancellation takes effect already sees itself as stale.
        generation++
        loadJob?.cancel(); renderJob?.cancel(); watchJob?.cancel()
        releaseView()
        currentSlot = null
        publish(SlotState.None)
    }

    private fun releaseView() {
        val view = viewRef?.get()
        // viewRef is cleared before release so it never points at a view that has been released.
        viewRef = null
        view?.release()
    }

    private fun isActive(requestGeneration: Int): Boolean =
        requestGeneration == generation && !stopped && configId != null &&
            configId == container.storage.userId && configVersion == container.storage.revisionFlow().value

    private fun logState(reason: String) {
        Log.i("ad-sdk", "native page=$page reason=$reason retry=$retryCount")
    }

}
