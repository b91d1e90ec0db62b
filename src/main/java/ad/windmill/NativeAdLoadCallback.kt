/*
 * Handles the SDK's native feed load result for one request. It keeps the first returned ad in
 * dataRef, wires the dislike and interaction listeners, renders the ad and attaches its template
 * view to group. A load failure or unusable material is tracked and reported as an error result.
 * Any exception in either handler is logged and reported as a failure.
 */
package ad.windmill

import ads.reward.AdContainerView
import ads.reward.AdResult
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.windmill.sdk.WindMillError
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.natives.WMNativeAdLoadListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class NativeAdLoadCallback(
        private val onResult: (AdResult) -> Unit,
        private val container: AdContainerView,
        private val tracker: AdEventTracker?,
        private val continuation: CancellableContinuation<AdResult>,
        private val dataRef: Ref.ObjectRef<WMNativeAdData?>,
        private val activity: Activity,
        private val group: ViewGroup,
        private val onClosed: (AdResult) -> Unit
    ) : WMNativeAdLoadListener {
        override fun onFeedAdLoad(ads: MutableList<WMNativeAdData>?, placementId: String?) {
            try {
                // A load is acted on only while the continuation is active, the container is
                // unreleased and no ad is stored yet; any other delivery falls to the else branch.
                if (continuation.isActive && !container.released && dataRef.element == null) {
                    // 取首条作为广告，其余立即 destroy
                    val data = ads?.firstOrNull()
                    dataRef.element = data
                    ads?.drop(1)?.forEach { it.destroy() }
                    // returned_count counts the whole list. For example, it is 3 when the SDK
                    // returns three ads, even though two of them were just destroyed.
                    tracker?.track("loaded", data?.adInfo,
                        payload = org.json.JSONObject()
                            .put("callback_placement_id", placementId)
                            .put("returned_count", ads?.size ?: 0))
                    // Only template ads are usable. A null first ad is tracked as no_fill and a
                    // non-template ad as show_failed; both report the same no-ad error.
                    val expressData = data?.takeIf { it.isExpressAd }
                    if (expressData == null) {
                        tracker?.track(
                            if (data == null) "no_fill" else "show_failed",
                            payload = org.json.JSONObject().put(
                                "error_message",
                                if (data == null) "SDK 未返回素材" else "广告素材不支持模板渲染",
                            ),
                        )
                        onResult(AdResult.ErrorResult("暂时没有可播放的广告，请稍后再试"))
                    } else {
                        expressData.setDislikeInteractionCallback(activity, DislikeCallback(onResult, container, tracker, expressData, onClosed))
                        expressData.setInteractionListener(NativeAdInteraction(onResult, container, tracker, group))
                        expressData.render()
                        val expressView = expressData.expressAdView
                        // A view already available after render is attached here. A view already
                        // in group gives no result, and the render-success listener can attach it
                        // later instead.
                        if (expressView != null && !container.released && expressView.parent !== group) {
                            // 先从原 parent 移除，再加入容器
                            (expressView.parent as? ViewGroup)?.removeView(expressView)
                            group.removeAllViews()
                            group.addView(expressView)
                            onResult(AdResult.Success)
                        }
                    }
                } else {
                    // A late or unwanted delivery destroys every ad except the one already kept,
                    // so the stored ad stays usable.
                    ads?.filterNot { it === dataRef.element }?.forEach { it.destroy() }
                }
            } catch (e: Throwable) {
                Log.e("ad-sdk", "原生广告加载成功 回调抛出异常，本次广告按失败处理", e)
                onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
            }
        }

        override fun onError(error: WindMillError?, placementId: String?) {
            try {
                // Errors after release are dropped; otherwise the mapped category is tracked along
                // with the placement ID the SDK reported.
                if (!container.released) {
                    tracker?.track(ErrorMapper.category(error), error = error,
                        payload = org.json.JSONObject().put("callback_placement_id", placementId))
                    onResult(AdResult.ErrorResult(ErrorMapper.message(error)))
                }
            } catch (e: Throwable) {
                Log.e("ad-sdk", "原生广告加载失败 回调抛出异常，本次广告按失败处理", e)
                onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
            }
        }

    }
