/*
 * Handles the dislike menu of a native ad: only a selection matters, and show and cancel are
 * ignored.
 */
package ad.windmill

import ads.reward.AdContainerView
import ads.reward.AdResult
import android.util.Log
import com.windmill.sdk.natives.WMNativeAdData

internal class DislikeCallback(
    private val onResult: (AdResult) -> Unit,
    private val container: AdContainerView,
    private val tracker: AdEventTracker?,
    private val data: WMNativeAdData,
    private val onClosed: (AdResult) -> Unit,
) : WMNativeAdData.WMDislikeInteractionCallback {
    override fun onShow() = Unit
    override fun onCancel() = Unit

    override fun onSelected(index: Int, reason: String?, enforce: Boolean) {
        try {
            // Acts only on an enforced selection while the container is not released, so picks
            // after release do nothing.
            if (!container.released && enforce) {
                tracker?.track("closed", data.adInfo)
                // Closing gives Success only when a tracker exists and isCloseable returns true;
                // otherwise, including a null tracker, it gives EmptyResult.
                onClosed(if (tracker?.isCloseable() == true) AdResult.Success else AdResult.EmptyResult)
                container.dismiss()
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "原生关闭 回调抛出异常，本次广告按失败处理", e)
            onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
        }
    }
}
