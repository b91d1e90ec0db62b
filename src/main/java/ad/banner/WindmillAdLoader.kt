/*
 * Loads and shows banner, splash, native, reward and interstitial ads through the ad SDK for
 * AdProvider callers. Each public load method hands a per-kind lambda to loadAdOfKind, which wraps
 * it in an AdDisplayFlow on the main thread. The lambda finds the Activity and calls a private
 * request method. Each request method snapshots the session epoch and turns the SDK listener
 * callbacks into one suspended AdOutcome with suspendCancellableCoroutine, racing them against a
 * load timeout. It checks the request again just before showing. Fullscreen and splash ads are
 * destroyed in a finally block, while banner and native ads are tied to a BannerContainer through
 * tryStartRequest. Reward loads also take a reward session from AdsRepository and always give it
 * back through AdsRepository.
 */
package ad.banner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import ads.core.AdOutcome
import ads.core.AdProvider
import ads.core.AdSessionGate
import ads.core.BannerContainer
import ads.core.RateLimiter
import app.ads.AdsRepository
import app.ads.AuthRepository
import app.ads.RewardSession
import app.model.AdDisplayConfig
import app.model.AdSlot
import app.model.AdType
import app.realtime.AdSession
import app.startup.ActivityTracker
import app.startup.LoadResult
import com.windmill.sdk.WindMillError
import com.windmill.sdk.banner.WMBannerAdListener
import com.windmill.sdk.banner.WMBannerAdRequest
import com.windmill.sdk.banner.WMBannerView
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.natives.WMNativeAdLoadListener
import com.windmill.sdk.natives.WMNativeAdRequest
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardAdRequest
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.splash.WMSplashAdListener
import com.windmill.sdk.splash.WMSplashAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The constructor's context and auth go only into the WindmillAdManager. The session is read on
 * every validity check for the current user id and epoch, so a sign-out or epoch bump between load
 * and show turns a pending ad into Blocked.
 */
internal class WindmillAdLoader(
    context: Context,
    private val ads: AdsRepository,
    auth: AuthRepository,
    private val session: AdSession,
    internal val execution: ExecutionReporter,
    internal val display: AdSessionGate
) : AdProvider {
    /**
     * AdDisplayFlow asks the manager whether each request's slot may show.
     */
    internal val manager = WindmillAdManager(
        context = context,
        ads = ads,
        auth = auth,
        session = session
    )
    internal val rateLimiter = RateLimiter()
    /**
     * This scope is independent of any single request, so work launched here survives the end of
     * the request's coroutineScope. SupervisorJob keeps one failing launch from cancelling the
     * others. Main.immediate runs the work on the main thread, and runs it at once when already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Both this withContext and the one in loadAdOfKind target Main. The Activity comes from the
     * host view's context chain, falling back to the tracked current activity. Without one, the
     * load ends as Failed before any SDK object is created.
     */
    override suspend fun loadBanner(slot: AdSlot, host: ViewGroup): AdOutcome = withContext(Dispatchers.Main) {
        loadAdOfKind(slot, AdType.BANNER, host) { userId, reporter ->
            val activity = host.currentActivity ?: return@loadAdOfKind AdOutcome.Failed("广告暂不可用，请稍后再试")
            requestBanner(activity, slot, userId, host, reporter, AdDisplayConfig.adLoadingTimeoutMs)
        }
    }

    /**
     * AdDisplayFlow gets no host for splash, but the lambda still uses host as the view the splash
     * is rendered into.
     */
    override suspend fun loadSplash(slot: AdSlot, host: ViewGroup): AdOutcome = loadAdOfKind(slot, AdType.SPLASH, host = null) { userId, reporter ->
        val activity = host.currentActivity ?: return@loadAdOfKind AdOutcome.Failed("广告暂不可用，请稍后再试")
        requestSplash(activity, slot, userId, host, reporter)
    }

    override suspend fun loadNative(slot: AdSlot, host: ViewGroup): AdOutcome = loadAdOfKind(slot, AdType.NATIVE, host) { userId, reporter ->
        val activity = host.currentActivity ?: return@loadAdOfKind AdOutcome.Failed("广告暂不可用，请稍后再试")
        requestNative(activity, slot, userId, host, reporter)
    }

    /**
     * Reward and interstitial ads have no host view, so their Activity always comes from
     * ActivityTracker.
     */
    override suspend fun loadReward(slot: AdSlot, onClosed: () -> Unit): AdOutcome = loadAdOfKind(slot, AdType.REWARD, host = null) { userId, reporter ->
        val activity = ActivityTracker.currentActivity() ?: return@loadAdOfKind AdOutcome.Failed("广告暂不可用，请稍后再试")
        // withTimeoutOrNull returns null only when creating the reward session outlasts
        // loadTimeoutMillis, and that null becomes the timeout Failed outcome.
        val result = withTimeoutOrNull(AdDisplayConfig.adLoadingTimeoutMs) {
            ads.createRewardSession(slot)
        } ?: return@loadAdOfKind AdOutcome.Failed("广告加载超时，请稍后再试")
        // A Success value is cast to RewardSession. Any other value type would throw
        // ClassCastException here.
        val reward = when (result) {
            is LoadResult.Success -> result.value as RewardSession
            is LoadResult.Failure -> return@loadAdOfKind AdOutcome.Failed(result.error.message)
        }
        // Both the live session user and the user this request was started for must equal the
        // reward owner. An account switch during createRewardSession therefore stops the flow
        // before the SDK is touched, and the finally below is not reached, so no release happens
        // on this path.
        if (session.currentUserId() != reward.ownerUserId || userId != reward.ownerUserId) {
            return@loadAdOfKind AdOutcome.Failed("账号已变化，请重新观看")
        }
        // Only a Rewarded result is rebuilt, carrying the reward session id. Blocked and Failed
        // outcomes pass through unchanged.
        try {
            val outcome = requestRewardVideo(activity, slot, userId, reporter, reward, onClosed)
            if (outcome is AdOutcome.Rewarded) {
                AdOutcome.Rewarded(reward.id)
            } else {
                outcome
            }
        } finally {
            // Runs on every exit from the try, including cancellation and exceptions, so the
            // reward session is released whether or not the user was rewarded.
            ads.completeRewardSession(reward, null, null)
        }
    }

    override suspend fun loadInterstitial(slot: AdSlot, onClosed: () -> Unit): AdOutcome = loadAdOfKind(slot, AdType.INTERSTITIAL, host = null) { userId, reporter ->
        val activity = ActivityTracker.currentActivity() ?: return@loadAdOfKind AdOutcome.Failed("广告暂不可用，请稍后再试")
        return@loadAdOfKind requestInterstitial(activity, slot, userId, reporter, onClosed)
    }

    /**
     * Every ad kind enters through here. Running on Main keeps SDK calls and view access on the UI
     * thread. The kind-specific lambda is handed to AdDisplayFlow as newLoadRequest, so its userId
     * and reporter arguments come from that flow, and this loader is passed as adPreparer.
     */
    private suspend fun loadAdOfKind(
        slot: AdSlot,
        adKind: AdType,
        host: ViewGroup? = null,
        request: suspend (userId: String?, reporter: AdEventReporter?) -> AdOutcome
    ): AdOutcome = withContext(Dispatchers.Main) {
        AdDisplayFlow(
            pageSlot = slot,
            adKind = adKind,
            host = host,
            adPreparer = this@WindmillAdLoader,
            newLoadRequest = request
        ).loadAndDisplay()
    }

    /**
     * coroutineScope makes the timeout job a child of this call, so the call does not return while
     * the job is still running, and cancelling the caller cancels it too.
     */
    private suspend fun requestRewardVideo(
        activity: Activity,
        slot: AdSlot,
        userId: String?,
        reporter: AdEventReporter?,
        reward: RewardSession,
        onClosed: () -> Unit
    ): AdOutcome = coroutineScope {
        // The epoch is captured once. If the session epoch moves on before a later
        // isRequestStillValid check, that check fails and the ad is not shown.
        val epoch = session.updatedAt()
        // This first check avoids creating an SDK ad at all when the screen, user or slot decision
        // is already stale.
        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
            return@coroutineScope AdOutcome.Blocked("广告暂不可用，请稍后再试")
        }
        // The reward session id and token are passed in the request's extra map so the SDK request
        // carries them.
        val ad = WMRewardAd(activity, WMRewardAdRequest(slot.code, userId, hashMapOf(
            "reward_session_id" to reward.id,
            "reward_session_token" to reward.token
        )))
        // The state is shared by the callbacks, the timeout, the cancellation hook and the finally
        // block. finished allows a single resume, while shown and dismissInfo decide how the ad is
        // destroyed.
        val state = AdLoadState()
        // These are declared outside the try so the finally block can close and cancel them after
        // any exit.
        var loadTimeout: Job? = null
        var watcher: InterruptionMonitor? = null
        try {
            suspendCancellableCoroutine<AdOutcome> { cont ->
                val resume = resumeOnceCallback(cont)
                // The first outcome wins and later ones are dropped. For example,
                // onRewardVerify(true) followed by onRewardAdDismiss keeps Rewarded, while a
                // dismiss with no verify first yields Blocked.
                val finish: (AdOutcome) -> Unit = { outcome ->
                    if (!state.finished) {
                        state.finished = true
                        resume(outcome)
                    }
                }
                // The watcher is scoped to this coroutineScope. An interruption before the ad
                // shows ends the load as Failed.
                watcher = InterruptionMonitor(activity, this, onInterrupted = {
                    reporter?.report("interrupted")
                    finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                })
                // The timeout only matters until the ad is shown. After onRewardAdShow cancels it,
                // the outcome waits for verify or dismiss with no time limit.
                val timeoutJob = launch {
                    delay(AdDisplayConfig.adLoadingTimeoutMs)
                    if (!state.shown) {
                        reporter?.report("timeout")
                        finish(AdOutcome.Failed("广告加载超时，请稍后再试"))
                    }
                }
                loadTimeout = timeoutJob
                // The listener, timeout and cancellation hook are all set up before loadAd, so no
                // early callback can arrive unhandled.
                ad.setRewardAdListener(object : WMRewardAdListener {
                    override fun onRewardAdLoadSuccess() {
                        // Loading is asynchronous, so validity is checked again. The user may have
                        // switched accounts or left the Activity while the ad was loading.
                        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
                            finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                            return
                        }
                        ad.show(activity, null)
                    }

                    override fun onRewardAdPreLoadSuccess() = Unit

                    // Once playing, the timeout is cancelled and the watcher closed, so leaving
                    // the Activity during playback no longer fails the load.
                    override fun onRewardAdShow(info: AdInfo) {
                        state.shown = true
                        timeoutJob.cancel()
                        watcher?.close()
                        reporter?.report("shown", info)
                    }

                    override fun onRewardAdShowFailed(info: AdInfo) {
                        finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                    }

                    override fun onRewardAdLoadFaild(info: AdInfo, error: WindMillError) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }

                    override fun onRewardAdPreLoadFaild(info: AdInfo, error: WindMillError) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }

                    override fun onRewardAdClick(info: AdInfo) {
                        reporter?.report("clicked", info)
                    }

                    // onClosed runs on every dismiss. The Blocked outcome only applies if no
                    // verify result came first, because finish ignores later outcomes.
                    override fun onRewardAdDismiss(info: AdInfo) {
                        state.dismissInfo = info
                        onClosed()
                        finish(AdOutcome.Blocked("奖励未生效，请重新观看广告"))
                    }

                    override fun onVideoPlayVolumeOnPlaying(activity: Activity?) = Unit

                    override fun onVideoPlayVolumeOnPause(activity: Activity?) = Unit

                    override fun onRewardAdBeforeLoad(info: AdInfo): Map<String, Any>? = null

                    // Only a verified reward produces Rewarded. An unverified one ends Blocked so
                    // the user is asked to watch again.
                    override fun onRewardVerify(info: AdInfo, verified: Boolean, extra: MutableMap<String, Any>) {
                        if (verified) {
                            finish(AdOutcome.Rewarded(reward.id))
                        } else {
                            finish(AdOutcome.Blocked("奖励未生效，请重新观看广告"))
                        }
                    }
                })
                // A cancelled event is reported only if no outcome was produced first, so a load
                // that already finished is not counted twice.
                cont.invokeOnCancellation {
                    if (!state.finished) {
                        reporter?.report("cancelled")
                    }
                    timeoutJob.cancel()
                }
                // loadAd only loads. Showing is triggered from onRewardAdLoadSuccess after the
                // validity check passes.
                ad.loadAd()
            }
        } finally {
            // Runs after resume, failure or cancellation, so the watcher and timer never outlive
            // the request.
            watcher?.close()
            loadTimeout?.cancel()
            if (state.shown && state.dismissInfo == null) {
                // The ad is still on screen, so it is destroyed later on the loader's scope.
                scope.launch { ad.destroy() }
            } else {
                // In every case except a still-visible ad, the ad is destroyed right away inside
                // runReleaseStep, so an exception from destroy is logged and not thrown.
                runReleaseStep("激励视频释放") {
                    ad.destroy()
                }
            }
        }
    }

    /**
     * Splash follows the reward pattern but renders into host. A dismissal of the shown splash is
     * the only path to a Completed outcome.
     */
    private suspend fun requestSplash(
        activity: Activity,
        slot: AdSlot,
        userId: String?,
        host: ViewGroup,
        reporter: AdEventReporter?
    ): AdOutcome = coroutineScope {
        val epoch = session.updatedAt()
        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
            return@coroutineScope AdOutcome.Blocked("广告暂不可用，请稍后再试")
        }
        val ad = WMSplashAd(activity, WMSplashAdRequest(slot.code, userId, HashMap()))
        var loadTimeout: Job? = null
        var watcher: InterruptionMonitor? = null
        try {
            suspendCancellableCoroutine<AdOutcome> { cont ->
                val state = AdLoadState()
                val resume = resumeOnceCallback(cont)
                val finish: (AdOutcome) -> Unit = { outcome ->
                    if (!state.finished) {
                        state.finished = true
                        resume(outcome)
                    }
                }
                // Besides Activity changes, the watcher also treats a host view that is no longer
                // attached to a window as an interruption.
                watcher = InterruptionMonitor(
                    activity,
                    this,
                    suppressCheck = { host.isAttachedToWindow },
                    onInterrupted = {
                        reporter?.report("interrupted")
                        finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                    }
                )
                ad.setSplashAdListener(object : WMSplashAdListener {
                    override fun onSplashAdLoadSuccess() {
                        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
                            finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                            return
                        }
                        // The splash is drawn into the host view, not into a new window.
                        ad.showAd(host)
                    }

                    override fun onSplashAdPreLoadSuccess() = Unit

                    // Showing cancels the local timer through the loadTimeout variable. The
                    // watcher stays open, so an interruption can still end a visible splash.
                    override fun onSplashAdShow(info: AdInfo) {
                        state.shown = true
                        loadTimeout?.cancel()
                        reporter?.report("shown", info)
                    }

                    override fun onSplashAdShowFailed(info: AdInfo) {
                        finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                    }

                    override fun onSplashAdLoadFaild(error: WindMillError) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }

                    override fun onSplashAdPreloadFaild(error: WindMillError) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }

                    override fun onSplashAdClick(info: AdInfo) {
                        reporter?.report("clicked", info)
                    }

                    // The dismiss info is recorded, and the splash ends Completed.
                    override fun onSplashAdDismiss(info: AdInfo) {
                        state.dismissInfo = info
                        finish(AdOutcome.Completed)
                    }

                    // The SDK's own timeout and the local timer both lead to the same Failed
                    // outcome. Whichever fires first wins through finish.
                    override fun onSplashAdLoadTimeout(info: AdInfo?) {
                        finish(AdOutcome.Failed("广告加载超时，请稍后再试"))
                    }
                })
                // The timer is launched after the listener is set but before loadAdOnly, so it
                // already exists when any load callback arrives.
                loadTimeout = launch {
                    delay(AdDisplayConfig.adLoadingTimeoutMs)
                    if (!state.shown) {
                        reporter?.report("timeout")
                        finish(AdOutcome.Failed("广告加载超时，请稍后再试"))
                    }
                }
                cont.invokeOnCancellation {
                    if (!state.finished) {
                        reporter?.report("cancelled")
                    }
                    loadTimeout?.cancel()
                }
                // loadAdOnly loads without showing. showAd is called from onSplashAdLoadSuccess
                // only after the validity check passes.
                ad.loadAdOnly()
            }
        } finally {
            watcher?.close()
            loadTimeout?.cancel()
            // The splash is always destroyed once an outcome exists, because success only arrives
            // after dismissal.
            runReleaseStep("开屏释放") {
                ad.destroy()
            }
        }
    }

    /**
     * Unlike the fullscreen kinds, this path skips isAdReady and has no finally block. The banner
     * view stays live after the outcome, and later refresh, click and close callbacks keep
     * reporting through currentReporter after the coroutine has resumed.
     */
    private suspend fun requestBanner(
        activity: Activity,
        slot: AdSlot,
        userId: String?,
        slotContainer: ViewGroup,
        reporter: AdEventReporter?,
        timeoutMillis: Long
    ): AdOutcome = coroutineScope {
        // The epoch is read before the view is created, so a session change during loading blocks
        // the first show.
        val epoch = session.updatedAt()
        suspendCancellableCoroutine<AdOutcome> { cont ->
            val adView = WMBannerView(activity)
            val resume = resumeOnceCallback(cont)
            // Only a BannerContainer host can hold a banner. Any other ViewGroup, or a released
            // container, ends Failed in the else branch.
            val container = slotContainer as? BannerContainer
            if (container != null && !container.released) {
                // The guard here is cont.isActive, not a finished flag. Once the coroutine has
                // resumed or been cancelled, outcomes from later callbacks are dropped.
                val finish: (AdOutcome) -> Unit = { outcome ->
                    if (cont.isActive) {
                        resume(outcome)
                    }
                }
                // These locals are captured by the listener and outlive the suspension. settled
                // records that an outcome or failure happened, so cancellation is not reported
                // twice.
                var shownBefore = false
                var loaded = false
                var settled = false
                var currentReporter: AdEventReporter? = reporter
                var lastLoadId: String? = null

                // A refresh delivered by the SDK is traced with its own reporter.
                fun startRefreshReporter(info: AdInfo?): AdEventReporter? {
                    // Refreshes are traced with their own reporter, using the banner_refresh page
                    // instance and the sdk_refresh_callback source. createReporter may return
                    // null, in which case refresh events go unreported.
                    val refreshReporter = execution.newRecord(slot, System.currentTimeMillis(), "banner_refresh", userId, "sdk_refresh_callback")
                    refreshReporter?.report("refresh_observed", info)
                    return refreshReporter
                }

                fun observeRefresh(info: AdInfo?) {
                    val loadId = info?.loadId
                    // A new reporter starts when the loadId is missing or differs from the last
                    // one. For example, first show "a" and then refresh "b" starts a new trace,
                    // while a second callback with "b" reuses it.
                    if (loadId == null || loadId != lastLoadId) {
                        currentReporter = startRefreshReporter(info)
                    }
                    lastLoadId = loadId
                    currentReporter?.report("refresh_observed", info)
                    currentReporter?.report("loaded", info)
                }

                fun markShown(info: AdInfo?) {
                    val loadId = info?.loadId
                    // The first show always keeps the caller's reporter. Only a later show with a
                    // new non-null loadId starts a refresh reporter.
                    if (shownBefore && loadId != null && loadId != lastLoadId) {
                        currentReporter = startRefreshReporter(info)
                    }
                    lastLoadId = loadId
                    currentReporter?.let {
                        // The diagnostics record host and creative sizes in pixels as they are
                        // when the banner shows.
                        val diagnostics = JSONObject().put("host_width_px", container.width)
                            .put("host_height_px", container.height).put("creative_width_px", adView.width)
                            .put("creative_height_px", adView.height)
                        it.report("shown", info, details = diagnostics)
                    }
                    shownBefore = true
                }

                // Fires only if onBannerAdShow never set loaded. The view is destroyed and settled
                // is set so cancellation reporting is skipped.
                val timeoutJob = launch {
                    delay(timeoutMillis)
                    if (!loaded) {
                        settled = true
                        reporter?.report("timeout")
                        adView.destroy()
                        finish(AdOutcome.Failed("广告加载超时，请稍后再试"))
                    }
                }
                // This is passed to attachRequest. When called, it stops the timer, destroys the
                // view and fails the request. After a resume, finish makes the failure a no-op.
                val onHostReleased = {
                    timeoutJob.cancel()
                    adView.destroy()
                    finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                }
                // A false return means the container would not take this request, so the view is
                // destroyed and nothing is loaded.
                if (!container.tryStartRequest(onHostReleased)) {
                    timeoutJob.cancel()
                    adView.destroy()
                    finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                } else {
                    adView.setBannerAdListener(object : WMBannerAdListener {
                        override fun onBannerAdLoadSuccess() = Unit
                        override fun onBannerAdPreLoadSuccess() = Unit

                        override fun onBannerAdLoadFail(info: AdInfo?, error: WindMillError) {
                            settled = true
                            timeoutJob.cancel()
                            finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                        }

                        override fun onBannerAdPreLoadFailed(info: AdInfo?, error: WindMillError) {
                            settled = true
                            timeoutJob.cancel()
                            finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                        }

                        // The first show resolves the request. Setting loaded before the check
                        // makes a late timer do nothing, even when the show is then blocked.
                        override fun onBannerAdShow(info: AdInfo?) {
                            loaded = true
                            timeoutJob.cancel()
                            // Here the container's released flag stands in for isAdReady, because
                            // the slot decision is not checked again for banners.
                            if (!isRequestStillValid(activity, userId, epoch) || container.released) {
                                settled = true
                                finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                                return
                            }
                            markShown(info)
                            settled = true
                            finish(AdOutcome.Completed)
                        }

                        override fun onBannerAdShowFailed(info: AdInfo?) {
                            settled = true
                            finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                        }

                        override fun onBannerAdClick(info: AdInfo?) {
                            currentReporter?.report("clicked", info)
                        }

                        override fun onBannerAdClose(info: AdInfo?) {
                            currentReporter?.report("dismissed", info)
                        }

                        // Auto-refreshes usually arrive after resume, so they only update
                        // reporting through observeRefresh.
                        override fun onBannerAdAutoRefreshed(info: AdInfo) {
                            observeRefresh(info)
                        }

                        override fun onBannerAdAutoRefreshFail(info: AdInfo, error: WindMillError) {
                            currentReporter?.report("refresh_failed", info)
                        }
                    })
                    // Cancellation resets the container, which detaches this request. The
                    // cancelled event is reported only if nothing was settled first.
                    cont.invokeOnCancellation {
                        if (!settled) {
                            reporter?.report("cancelled")
                        }
                        container.release()
                    }
                    // Width is converted from pixels to dp. For example, 1080 px at density 3.0
                    // gives 360 dp. A container not yet laid out has width 0 and fails below.
                    val widthDp = container.width / container.resources.displayMetrics.density
                    if (widthDp <= 0f) {
                        finish(AdOutcome.Failed("横幅可用宽度不足"))
                        container.release()
                    } else {
                        // The banner view goes into the container, whose release removes it.
                        container.addView(adView)
                        // The request asks for the container width in dp and the configured banner
                        // height.
                        adView.loadAd(WMBannerAdRequest(slot.code, userId, hashMapOf(
                            "ad_key_width" to widthDp,
                            "ad_key_height" to AdDisplayConfig.bannerHeightDp
                        )))
                    }
                }
            } else {
                // The view was never attached to a container, so it is destroyed at once.
                adView.destroy()
                resume(AdOutcome.Failed("广告暂不可用，请稍后再试"))
            }
        }
    }

    /**
     * Interstitial follows the reward pattern without a reward session. Reaching the end of
     * playback is the only path to Displayed, which carries the slot's decision id.
     */
    private suspend fun requestInterstitial(
        activity: Activity,
        slot: AdSlot,
        userId: String?,
        reporter: AdEventReporter?,
        onClosed: () -> Unit
    ): AdOutcome = coroutineScope {
        val epoch = session.updatedAt()
        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
            return@coroutineScope AdOutcome.Blocked("广告暂不可用，请稍后再试")
        }
        val ad = WMInterstitialAd(activity, WMInterstitialAdRequest(slot.code, userId, HashMap<String, Any>()))
        var loadTimeout: Job? = null
        var watcher: InterruptionMonitor? = null
        try {
            suspendCancellableCoroutine<AdOutcome> { cont ->
                val state = AdLoadState()
                val resume = resumeOnceCallback(cont)
                val finish: (AdOutcome) -> Unit = { outcome ->
                    if (!state.finished) {
                        state.finished = true
                        resume(outcome)
                    }
                }
                watcher = InterruptionMonitor(activity, this, onInterrupted = {
                    reporter?.report("interrupted")
                    finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                })
                val timeoutJob = launch {
                    delay(AdDisplayConfig.adLoadingTimeoutMs)
                    if (!state.shown) {
                        reporter?.report("timeout")
                        finish(AdOutcome.Failed("广告加载超时，请稍后再试"))
                    }
                }
                loadTimeout = timeoutJob
                ad.setInterstitialAdListener(object : WMInterstitialAdListener {
                    override fun onInterstitialAdLoadSuccess() {
                        if (!isRequestStillValid(activity, userId, epoch) || !isAdReady(slot)) {
                            finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                            return
                        }
                        ad.show(activity, null)
                    }

                    override fun onInterstitialAdPreLoadSuccess() = Unit

                    // Playback start counts as shown. The timer and watcher stop, so leaving the
                    // Activity afterwards does not fail the load.
                    override fun onInterstitialAdPlayStart(info: AdInfo?) {
                        state.shown = true
                        timeoutJob.cancel()
                        watcher?.close()
                        reporter?.report("shown", info)
                    }

                    // onClosed runs before the outcome, so the caller's close handling happens
                    // before the suspended load resumes.
                    override fun onInterstitialAdPlayEnd(info: AdInfo?) {
                        state.dismissInfo = info
                        onClosed()
                        finish(AdOutcome.Displayed(slot.decisionId))
                    }

                    override fun onInterstitialAdPlayFailed(info: AdInfo?, error: WindMillError?) {
                        finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                    }

                    override fun onInterstitialAdPlayClicked(info: AdInfo?) {
                        reporter?.report("clicked", info)
                    }

                    override fun onInterstitialAdLoadFail(info: AdInfo?, error: WindMillError?) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }

                    override fun onInterstitialAdPreLoadFail(info: AdInfo?, error: WindMillError?) {
                        finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                })
                cont.invokeOnCancellation {
                    if (!state.finished) {
                        reporter?.report("cancelled")
                    }
                    timeoutJob.cancel()
                }
                ad.loadAd()
            }
        } finally {
            watcher?.close()
            loadTimeout?.cancel()
            // The interstitial is always destroyed after any outcome, including a normal play end.
            runReleaseStep("插屏释放") {
                ad.destroy()
            }
        }
    }

    /**
     * Native follows the banner pattern: the host must be a live BannerContainer. A successful ad
     * is handed to container.show together with its SDK owner, so it is not destroyed here.
     */
    private suspend fun requestNative(
        activity: Activity,
        slot: AdSlot,
        userId: String?,
        slotContainer: ViewGroup,
        reporter: AdEventReporter?
    ): AdOutcome = coroutineScope {
        val epoch = session.updatedAt()
        suspendCancellableCoroutine<AdOutcome> { cont ->
            val resume = resumeOnceCallback(cont)
            val container = slotContainer as? BannerContainer
            if (container != null && !container.released) {
                // The width check comes before the SDK ad is created, so a container with zero
                // width allocates nothing.
                val widthDp = container.width / container.resources.displayMetrics.density
                if (widthDp <= 0f) {
                    resume(AdOutcome.Failed("原生广告可用宽度不足"))
                } else {
                    val ad = WMNativeAd(activity, WMNativeAdRequest(slot.code, userId, hashMapOf(
                        "ad_key_width" to widthDp
                    )))
                    // This holds the loaded creative and is cleared again when the host releases
                    // the request.
                    var loadedData: WMNativeAdData? = null
                    // handled makes only the first success callback count. Duplicate deliveries
                    // return at once.
                    val nativeState = NativeLoadState()
                    val finish: (AdOutcome) -> Unit = { outcome ->
                        if (cont.isActive) {
                            resume(outcome)
                        }
                    }
                    // Unlike finish, this resumes without checking cont.isActive.
                    val onHostReleased = {
                        loadedData = null
                        ad.destroy()
                        resume(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                    }
                    if (!container.tryStartRequest(onHostReleased)) {
                        ad.destroy()
                        finish(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                    } else {
                        ad.setNativeAdLoadListener(object : WMNativeAdLoadListener {
                            override fun onNativeAdLoadSuccess(list: MutableList<WMNativeAdData>?) {
                                if (nativeState.handled) {
                                    return
                                }
                                nativeState.handled = true
                                // Only the first entry of the list is used. A null or empty list
                                // ends Failed.
                                val data = list?.firstOrNull()
                                if (data == null) {
                                    finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                                    return
                                }
                                loadedData = data
                                // Validity is checked again after the asynchronous load. The user,
                                // epoch, Activity or container may have changed, and then the ad
                                // is destroyed.
                                if (!isRequestStillValid(activity, userId, epoch) || container.released) {
                                    ad.destroy()
                                    finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                                    return
                                }
                                // Display waits for the reporter's accept decision. With no
                                // reporter, reportNativeAd passes false, so a native ad without a
                                // reporter always ends Blocked.
                                reportNativeAd(reporter, data.adInfo, data) { accepted ->
                                    if (!accepted || container.released || !container.show(data, owner = ad, reporter = reporter)) {
                                        ad.destroy()
                                        finish(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                                        return@reportNativeAd
                                    }
                                    finish(AdOutcome.Completed)
                                }
                            }

                            override fun onAdError(info: AdInfo?, error: WindMillError?) {
                                finish(AdOutcome.Failed("广告加载失败，请稍后再试"))
                            }

                            override fun onAdClick(info: AdInfo?) {
                                reporter?.report("clicked", info)
                            }

                            override fun onDislikeShow(info: AdInfo?) = Unit

                            override fun onDislikeClick(info: AdInfo?, reason: String?) {
                                reporter?.report("dismissed", info)
                            }

                            override fun onCancelDislikeClick(info: AdInfo?) = Unit
                        })
                        // Unlike the other kinds, cancelled is reported here even if an outcome
                        // was already produced, and the container is reset.
                        cont.invokeOnCancellation {
                            reporter?.report("cancelled")
                            container.release()
                        }
                        ad.loadAd(1)
                    }
                }
            } else {
                resume(AdOutcome.Failed("广告暂不可用，请稍后再试"))
            }
        }
    }

    /**
     * A request stays valid only while the Activity is alive and is still the tracked current one
     * (compared by identity), the non-null user id matches the session user, the epoch is
     * unchanged and isPrivacyPolicyAgreed(session) holds. A null userId always fails this check.
     */
    private fun isRequestStillValid(
        activity: Activity,
        userId: String?,
        epoch: Long
    ): Boolean = !activity.isFinishing && !activity.isDestroyed && ActivityTracker.currentActivity() === activity &&
        userId != null && userId == session.currentUserId() && epoch == session.updatedAt() &&
        isPrivacyPolicyAgreed(session)

    /**
     * A null reporter reports nothing and gives the callback false. Otherwise the reporter decides
     * acceptance through the same callback.
     */
    private fun reportNativeAd(
        reporter: AdEventReporter?,
        information: AdInfo?,
        data: WMNativeAdData? = null,
        block: (Boolean) -> Unit
    ) {
        if (reporter == null) {
            block(false)
        } else {
            reporter.reportNativeAd(information, data, block)
        }
    }

    /**
     * A slot is ready when presentation is allowed and either it has no decision id or the
     * decision has not expired. For example, with validUntil 10000 an elapsedRealtime of 9999
     * passes and 10000 fails. elapsedRealtime is monotonic, so wall-clock changes do not affect
     * expiry.
     */
    private fun isAdReady(slot: AdSlot): Boolean = slot.presentationAllowed() &&
        (slot.decisionId.isBlank() ||
            SystemClock.elapsedRealtime() < slot.decisionValidUntil)

    /**
     * The view's context is unwrapped through ContextWrapper layers until an Activity is found. A
     * chain with no Activity, such as an application context, falls back to the tracked current
     * activity.
     */
    private val ViewGroup.currentActivity: Activity?
        get() {
            var value: Context? = context
            while (value is ContextWrapper) {
                if (value is Activity) return value
                value = value.baseContext
            }
            return ActivityTracker.currentActivity()
        }

    /**
     * Logs the reason and, when a reporter can be created for the slot's page instance, sends a
     * cancelled event marked as the preparation phase.
     */
    internal fun reportPreparation(slot: AdSlot, reasonCode: String) {
        Log.i("ad-sdk", "native preparation=$reasonCode page=${slot.pageCode}")
        val reporter = execution.newRecord(slot, System.currentTimeMillis(), slot.pageInstance, session.currentUserId(), "host_preparation")
        if (reporter != null) {
            val diagnostics = JSONObject().put("phase", "preparation").put("reason_code", reasonCode)
            reporter.report("cancelled", details = diagnostics)
        }
    }

    // Destroying an SDK ad may throw; the failure is logged and the load counts as failed.
    private inline fun runReleaseStep(label: String, block: () -> Unit): AdOutcome? =
        try {
            block()
            // A null return means the release step completed without throwing.
            null
        } catch (error: Throwable) {
            Log.e("ad-sdk", "$label 回调抛出异常，本次广告按失败处理", error)
            AdOutcome.Failed("广告加载失败，请稍后再试")
        }

    companion object
}
