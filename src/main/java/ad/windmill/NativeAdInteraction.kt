/*
 * Turns click, error, exposure and render events for a native ad into tracked events and AdResult
 * callbacks. Each handler ignores events once the container is released. An exception inside any
 * handler is logged and reported as an error result instead of escaping back into the SDK.
 */
package ad.windmill

import ads.reward.AdContainerView
import ads.reward.AdResult
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAdData

internal class NativeAdInteraction(
    private val onResult: (AdResult) -> Unit,
    private val container: AdContainerView,
    private val tracker: AdEventTracker?,
    private val group: ViewGroup,
) : WMNativeAdData.NativeAdInteractionListener {
    override fun onADClicked(adInfo: AdInfo?) {
        try {
            if (!container.released) {
                tracker?.track("clicked", adInfo)
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生点击 回调抛出异常，本次广告按失败处理", e)
            onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
        }
    }

    override fun onADError(adInfo: AdInfo?, error: WindMillError?) {
        try {
            if (!container.released) {
                tracker?.track("show_failed", adInfo, error)
                onResult(AdResult.ErrorResult(ErrorMapper.message(error)))
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生错误 回调抛出异常，本次广告按失败处理", e)
            onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
        }
    }

    override fun onADExposed(adInfo: AdInfo?) {
        try {
            // Exposure counts only when the container is shown, its window is visible and some
            // part of it is on screen. For example, an exposure reported while the window is
            // hidden or the view is fully clipped sends no event and no result.
            if (!container.released && container.isShown &&
                container.windowVisibility == View.VISIBLE &&
                container.getGlobalVisibleRect(Rect())
            ) {
                tracker?.track("shown", adInfo)
                onResult(AdResult.Success)
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生曝光 回调抛出异常，本次广告按失败处理", e)
            onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
        }
    }

    override fun onADRenderSuccess(adInfo: AdInfo?, view: View?, width: Float, height: Float) {
        try {
            if (!container.released) {
                // A null view reports no fill. A view whose parent is already group produces no
                // result, so a repeated render neither re-adds it nor reports Success twice.
                if (view == null) {
                    onResult(AdResult.ErrorResult("暂时没有可播放的广告，请稍后再试"))
                } else if (view.parent !== group) {
                    // 先从原 parent 移除，再加入容器
                    (view.parent as? ViewGroup)?.removeView(view)
                    // Clearing the group first leaves the rendered view as its only child.
                    group.removeAllViews()
                    group.addView(view)
                    onResult(AdResult.Success)
                }
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生渲染 回调抛出异常，本次广告按失败处理", e)
            onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
        }
    }
}
