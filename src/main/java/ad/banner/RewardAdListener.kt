/*
 * Converts the reward-video SDK callbacks into one AdOutcome for a waiting caller, storing the
 * reward result and reporting events along the way. Load success checks availability and hands a
 * ready ad to the loader with a RewardShowCallback. Play start records the show and stops the
 * timeout, play end and the rewarded callback store a granted reward, and close and load or play
 * errors end the flow. Most callbacks first check that the caller continuation is still active and
 * consult the shared AdSession, so late callbacks are dropped.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import app.ads.RewardSession
import app.model.AdSlot
import ads.core.AdOutcome
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * monitorRef may hold no monitor, so it is read with a null check; timeoutJob is cancelled by
 * whichever callback starts playback or ends the flow.
 */
internal class RewardAdListener( 
    private val onResult: (AdOutcome) -> Unit, /*结果回调*/
    private val callerJob: CancellableContinuation<*>, /*调用任务*/
    private val session: AdSession, /*广告会话*/
    private val loader: WindmillAdLoader, /*加载器*/
    private val activity: Activity, /*页面*/
    private val placementId: String, /*广告位ID*/
    private val startTime: Long, /*开始时间*/
    private val slot: AdSlot, /*广告位*/
    private val reporter: AdEventReporter?, /*事件汇报*/
    private val ad: com.windmill.sdk.reward.WMRewardAd, /*广告*/
    private val timeoutJob: Job, /*超时任务*/
    private val monitorRef: Ref.ObjectRef<InterruptionMonitor?>, /*中断监控*/
    private val onShown: () -> Unit, /*开播回调*/
    private val rewardSession: RewardSession /*reward奖励*/
) : WMRewardAdListener {
    override fun onVideoAdClicked(info: AdInfo?) {
        if (!callerJob.isActive) return
        reporter?.report("clicked", info)
    } /*视频点击*/

    override fun onVideoAdClosed(info: AdInfo?) {
        safeCall("激励视频关闭") { // safeCall 是传统异常处理
            if (!callerJob.isActive) return@safeCall
            reporter?.report("closed", info)
            timeoutJob.cancel()
            // Rewarded or Skipped rests only on the session's reward flag; the reward result is
            // stored before the outcome is delivered, with the token only when the reward was
            // granted.
            val outcome = if (session.isRewardGranted()) {
                loader.ads.setRewardResult(rewardSession, true, session.rewardToken())
                AdOutcome.Rewarded(rewardSession.id)
            } else {
                loader.ads.setRewardResult(rewardSession, false, null)
                AdOutcome.Skipped
            }
            onResult(outcome)
        }
    } /*视频关闭*/

    override fun onVideoAdLoadError(error: WindMillError?, placementId: String?) {
        safeCall("激励视频加载失败") {
            // Nothing is reported or delivered unless the session allows a failure report;
            // loadFailMessages is read in runCatching, so a throwing getter gives a null field
            // rather than an aborted report.
            if (callerJob.isActive && session.isFailureReportable()) {
                reporter?.report(
                    ErrorMapper.toCode(error),
                    error = error,
                    customInfo = JSONObject()
                        .put("callback_placement_id", placementId)
                        .put("adn_load_errors", runCatching { ad.loadFailMessages }.getOrNull())
                )
                timeoutJob.cancel()
                onResult(AdOutcome.Failed(ErrorMapper.toReason(error)))
            }
        }
    } /*视频加载失败*/

    override fun onVideoAdLoadSuccess(placementId: String?) {
        safeCall("激励视频加载成功") {
            if (!callerJob.isActive) return@safeCall
            // A success arriving when no load is pending is dropped without reporting or showing.
            if (!session.isLoadPending()) return@safeCall
            if (!loader.canShow(activity, this.placementId, startTime) || !loader.canShowSlot(slot)) {
                onResult(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                return@safeCall
            }
            reporter?.report(
                "loaded",
                runCatching { ad.adInfo }.getOrNull(),
                customInfo = JSONObject().put("callback_placement_id", placementId)
            )
            // The timeout keeps running until playback starts; the show callback gets the same
            // continuation and session, so it sees the same state.
            if (ad.isReady) {
                loader.showReward(
                    reporter = reporter,
                    adInfo = runCatching { ad.adInfo }.getOrNull(),
                    callback = RewardShowCallback(
                        onResult = onResult,
                        callerJob = callerJob,
                        session = session,
                        loader = loader,
                        activity = activity,
                        placementId = this.placementId,
                        startTime = startTime,
                        slot = slot,
                        ad = ad
                    )
                )
            } else {
                timeoutJob.cancel()
                reporter?.report("no_fill")
                onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
            }
        }
    } /*视频加载成功*/

    override fun onVideoAdPlayEnd(info: AdInfo?) {
        safeCall("激励视频完成") {
            /*当前任务是否活跃 如果任务已经取消 广告结束回调直接忽略*/
            if (!callerJob.isActive) return@safeCall

            if (!session.isActive()) return@safeCall

            reporter?.report("completed", info)

            // The completed event is reported either way, but the reward result is stored only
            // when markCompleted returns true.
            if (!session.markCompleted()) return@safeCall

            loader.ads.setRewardResult(rewardSession, true, session.rewardToken())
        }
    }

    override fun onVideoAdPlayError(error: WindMillError?, placementId: String?) {
        safeCall("激励视频播放失败") {
            if (!callerJob.isActive) return@safeCall
            reporter?.report(
                eventName = "show_failed",
                error = error,
                customInfo = JSONObject().put("callback_placement_id", placementId)
            )
            timeoutJob.cancel()
            onResult(AdOutcome.Failed(ErrorMapper.toReason(error)))
        }
    }

    override fun onVideoAdPlayStart(info: AdInfo?) {
        safeCall("激励视频开播") {
            if (!callerJob.isActive) return@safeCall

            // Monitor readiness, onShown and markShown all depend on canStartPlay returning true.
            if (!session.canStartPlay()) return@safeCall

            monitorRef.element?.markReady()
            onShown()
            loader.ads.markShown(rewardSession)

            reporter?.report(
                "shown",
                info,
                customInfo = JSONObject().put("reward_session_id", rewardSession.id)
            )

            // Cancelling only here means the time limit covers both loading and the show request.
            timeoutJob.cancel()
        }
    }

    override fun onVideoRewarded(info: AdInfo?, reward: WMRewardInfo?) {
        safeCall("激励视频发奖") {
            // Without a caller-activity check, this callback instead requires an active session,
            // and the current user id and start time must match this listener's; a reward meant
            // for another attempt or user is dropped.
            if (!session.isActive()) return@safeCall
            if (loader.session.currentUserId() != rewardSession.ownerUserId) return@safeCall
            if (startTime != loader.session.currentStartTime()) return@safeCall


            reporter?.report("rewarded", info = info, reward = reward)

            // The rewarded event is already reported, so a non-reward callback is still logged.
            if (reward == null || !reward.isReward) return@safeCall

            if (!session.confirmReward(reward.trans_id, true)) return@safeCall

            loader.ads.setRewardResult(rewardSession, true, session.rewardToken())
        }
    }

    /**
     * Wraps every callback except clicks so an exception becomes a logged Failed outcome instead
     * of escaping into the SDK.
     */
    private fun safeCall(label: String, block: () -> Unit) {
        try {
            block()
        } catch (throwable: Throwable) {
            Log.e(
                "ad-sdk",
                "$label 回调抛出异常，本次广告按失败处理",
                throwable
            )
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}
