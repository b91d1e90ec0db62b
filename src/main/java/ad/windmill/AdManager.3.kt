/*
 * Routes splash, interstitial, banner, native and reward requests through one runAd path, which
 * switches to the main dispatcher and hands the slot, type and a loading block to AdExecution;
 * that block receives a placement id and an optional event logger. Each block first resolves an
 * Activity. View-based ads walk the container's context chain, and the others use the tracked
 * current activity. When no Activity is found, the block returns an unavailable error. Otherwise a
 * type-specific loader runs in its own coroutineScope and gets this manager, so it can reach the
 * shared flow and display cache.
 */
package ad.windmill

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import ads.reward.AdCache
import ads.reward.AdPresenter
import ads.reward.AdResult
import app.api.AdsRepository
import app.api.AuthService
import app.api.RewardSession
import app.model.AdSlot
import app.model.AdType
import app.session.SessionStore
import app.util.ActivityTracker
import app.util.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Context, auth and session also build the AdFlow below at construction, so every loader started
 * by one manager shares a single flow instance.
 */
class AdManager(
    context: Context,
    private val ads: AdsRepository,
    auth: AuthService,
    private val session: SessionStore,
    private val execution: AdExecution,
    internal val display: AdCache
) : AdPresenter {
    /**
     * Internal so that loaders such as BannerLoader can get event loggers through
     * flow.logger(slot, placementId).
     */
    internal val flow = AdFlow(context, ads, auth, session)

    override suspend fun showSplash(slot: AdSlot, container: ViewGroup): AdResult = runAd(slot, AdType.SPLASH) { placementId, logger ->
        val activity = findActivity(container) ?: return@runAd AdResult.ErrorResult("广告暂不可用，请稍后再试")
        loadSplash(activity, slot, placementId, container, logger)
    }

    override suspend fun showInterstitial(slot: AdSlot): AdResult = runAd(slot, AdType.INTERSTITIAL) { placementId, logger ->
        val activity = ActivityTracker.currentActivity() ?: return@runAd AdResult.ErrorResult("广告暂不可用，请稍后再试")
        loadInterstitial(activity, slot, placementId, logger)
    }

    override suspend fun showBanner(slot: AdSlot, container: ViewGroup): AdResult = runAd(slot, AdType.BANNER) { placementId, logger ->
        val activity = findActivity(container) ?: return@runAd AdResult.ErrorResult("广告暂不可用，请稍后再试")
        loadBanner(activity, slot, placementId, container, logger)
    }

    override suspend fun showNative(slot: AdSlot, container: ViewGroup): AdResult = runAd(slot, AdType.NATIVE) { placementId, logger ->
        val activity = findActivity(container) ?: return@runAd AdResult.ErrorResult("广告暂不可用，请稍后再试")
        loadNative(activity, slot, placementId, container, logger)
    }

    override suspend fun showReward(slot: AdSlot): AdResult = runAd(slot, AdType.REWARD) { placementId, logger ->
        val activity = ActivityTracker.currentActivity() ?: return@runAd AdResult.ErrorResult("广告暂不可用，请稍后再试")
        // A reward session is started with the repository before anything loads. A failed start
        // becomes an error result that carries the failure's message.
        when (val rewardSession = ads.startRewardSession(slot)) {
            is Result.Failure -> AdResult.ErrorResult(rewardSession.exception.message)
            is Result.Success -> {
                val current = rewardSession.value
                // The load is refused when the signed-in user no longer owns the reward session,
                // for example after an account switch between starting the session and showing the
                // ad.
                if (session.currentUserId() != current.ownerUserId || placementId != current.ownerUserId) return@runAd AdResult.ErrorResult("账号已变化，请重新观看")
                val result = try {
                    loadReward(activity, slot, placementId, logger, current).let {
                        ads.initialize()
                        // On success the loader's result is replaced by a SuccessResult that
                        // carries the reward session id, so callers receive that id. Any other
                        // result passes through unchanged.
                        if (it is AdResult.SuccessResult) AdResult.SuccessResult(current.id) else it
                    }
                } catch (throwable: Throwable) {
                    // The order is reported before the rethrow, so the session is reported whether
                    // loading throws or returns. Rethrowing keeps errors and cancellation
                    // propagating to the caller.
                    ads.reportOrder(current, false, null)
                    throw throwable
                }
                ads.reportOrder(current, false, null)
                result
            }
        }
    }

    /**
     * coroutineScope makes each load call return only after the loader's result and any child
     * coroutines it started have finished.
     */
    private suspend fun loadBanner(activity: Activity, slot: AdSlot, placementId: String, container: ViewGroup, logger: AdEventLogger?): AdResult = coroutineScope { BannerLoader(activity, container, this@AdManager, logger, slot, placementId).load() }
    private suspend fun loadInterstitial(activity: Activity, slot: AdSlot, placementId: String, logger: AdEventLogger?): AdResult = coroutineScope { InterstitialLoadCoroutine(activity, slot, placementId, logger).load() }
    private suspend fun loadNative(activity: Activity, slot: AdSlot, placementId: String, container: ViewGroup, logger: AdEventLogger?): AdResult = coroutineScope { NativeAdLoader(container, activity, slot, placementId, this@AdManager, logger).load() }
    private suspend fun loadReward(activity: Activity, slot: AdSlot, placementId: String, logger: AdEventLogger?, rewardSession: RewardSession): AdResult = coroutineScope { RewardAdLoader(rewardSession, activity, slot, placementId, logger, this@AdManager).load() }
    private suspend fun loadSplash(activity: Activity, slot: AdSlot, placementId: String, container: ViewGroup, logger: AdEventLogger?): AdResult = coroutineScope { SplashLoader(activity, slot, placementId, container, logger).load() }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. For example, a view inflated with a
     * ContextThemeWrapper around an Activity yields that Activity after one baseContext step. If
     * the chain ends without an Activity, it falls back to the tracked current activity, which may
     * be null.
     */
    private fun findActivity(view: ViewGroup): Activity? {
        var current: Context? = view.context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return ActivityTracker.currentActivity()
    }

    // Runs one ad request of the given type on the main thread.
    private suspend fun runAd(slot: AdSlot, type: AdType, block: suspend (String, AdEventLogger?) -> AdResult): AdResult =
        withContext(Dispatchers.Main) {
            // The lambdas above get their placementId and logger arguments only from what execute
            // passes when it invokes block.
            execution.execute(slot, type, block)
        }

    companion object
}
