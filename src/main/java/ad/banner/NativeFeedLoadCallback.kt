/*
 * Converts the native feed SDK's load callbacks into an AdOutcome for onResult. On success, it
 * passes the adopted material to loader.presentNative along with a NativeAdShowTask built from the
 * same constructor values. The shared state ref holds the adopted WMNativeAdData across calls, and
 * state2 is passed through unchanged.
 */
package ad.banner

import ads.core.AdOutcome
import ads.core.BannerContainer
import app.model.AdSlot
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.windmill.sdk.WindMillError
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.natives.WMNativeAdLoadListener
import d6.m_2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 信息流广告加载回调：失败时上报并返回失败结果；成功时保留首个素材、销毁其余素材后交给展示任务。
 * 回调内抛出的异常按失败处理。
 */
class NativeFeedLoadCallback(
    private val onResult: (AdOutcome) -> Unit,
    private val container: BannerContainer,
    private val viewModel: CollectionViewModel,
    private val reporter: AdEventReporter?,
    private val nativeAd: WMNativeAd,
    private val job: m_2,
    private val state: Ref.ObjectRef<WMNativeAdData?>,
    private val loader: AdLoader,
    private val activity: Activity,
    private val placementId: String,
    private val startTime: Long,
    private val slot: AdSlot,
    private val state2: Ref.ObjectRef<Any?>,
    private val parent: ViewGroup,
    private val onDone: (AdOutcome) -> Unit,
) : WMNativeAdLoadListener {
    /**
     * Both the reported code and the failure reason come from ErrorMapper applied to error. The
     * load fail messages are read inside runCatching, so if that SDK call throws, the field is
     * left null and the report still goes out.
     */
    override fun onError(error: WindMillError?, message: String?) {
        try {
            // 容器已释放或当前不可上报时丢弃本次加载结果。
            if (container.released || !viewModel.canReport()) return
            // 上报失败事件。
            reporter?.report(
                ErrorMapper.codeOf(error), error = error,
                extra = JSONObject()
                    .put("callback_placement_id", message)
                    .put("adn_load_errors", runCatching { nativeAd.getLoadFailMessages() }.getOrNull())
            )
            onResult(AdOutcome.Failed(ErrorMapper.reasonOf(error)))
        } catch (e: Throwable) {
            // A throw from report or from the first onResult call ends up here, so onResult can
            // receive a second Failed for the same error.
            Log.e("ad-sdk", "原生广告加载失败 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }

    override fun onFeedAdLoad(ads: List<WMNativeAdData>?, message: String?) {
        try {
            // Any one of these ends the callback early: job inactive, container released, or
            // viewModel refusing to load.
            if (!job.isActive || container.released || !viewModel.canLoad()) {
                // 失活期内晚到的结果收口释放，防止素材泄漏。
                ads?.filter { ad -> ad !== state.element }?.forEach { data -> data.destroy() }
                return
            }
            // Only the first item is adopted. For example, three returned ads leave one kept and
            // two destroyed.
            val data = ads?.firstOrNull()
            // State must be written before the filter below, so that the identity check keeps
            // exactly this object.
            state.element = data
            // 本次未采纳的其余返回素材一律立即销毁。
            ads?.filter { ad -> ad !== state.element }?.forEach { it.destroy() }
            // A null or empty list reaches this point with state set to null and is reported as
            // no_fill rather than as an error.
            if (data == null) {
                reporter?.report("no_fill", extra = JSONObject().put("error_message", "SDK 未返回素材"))
                onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
                return
            }
            // returned_count counts every returned item, including those just destroyed.
            reporter?.report(
                "loaded", adInfo = data.adInfo,
                extra = JSONObject()
                    .put("callback_placement_id", message)
                    .put("returned_count", ads?.size ?: 0)
            )
            // 交给展示任务处理。
            loader.presentNative(
                reporter, data.adInfo, data,
                NativeAdShowTask(
                    activity, placementId, startTime, slot, reporter, data, state2, parent,
                    loader, container, viewModel, job, onResult, onDone
                ),
            )
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生广告加载成功 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}
