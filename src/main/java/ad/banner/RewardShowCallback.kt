/*
 * Runs once the pre-show check has produced its boolean, and either shows the reward ad or reports
 * a blocking outcome.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import ads.core.AdOutcome
import app.model.AdSlot
import com.windmill.sdk.reward.WMRewardAd
import d6.m_2
import java.util.HashMap

/** 激励广告展示前检查回调：会话存活且检查通过时展示广告，否则返回拦截或失败结果。 */
class RewardShowCallback(
    private val onResult: (AdOutcome) -> Unit,
    private val job: m_2,
    private val session: AdSession,
    private val loader: AdLoader,
    private val activity: Activity,
    private val placementId: String,
    private val startTime: Long,
    private val slot: AdSlot,
    private val ad: WMRewardAd,
) : (Boolean) -> Unit {
    override fun invoke(hooked: Boolean) {
        try {
            // An ended job or session returns without calling onResult at all.
            if (!job.isActive || !session.isAlive) return // 会话已结束时不再处理。
            // 展示前重检展示条件与广告位状态。
            if (!hooked || !loader.canShowReward(activity, placementId, startTime) || !loader.canPresentSlot(slot)) {
                onResult(AdOutcome.Blocked("暂时没有可播放的广告，请稍后再试")); return
            }
            // 未就绪按失败处理。
            if (!ad.isReady()) { onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试")); return }
            // The ad is shown with an empty option map.
            ad.showAd(activity, HashMap())
        } catch (e: Throwable) {
            // A throw from any check, isReady or showAd is turned into a generic Failed.
            Log.e("ad-sdk", "广告内容检查后展示 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}
