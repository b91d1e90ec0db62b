/*
 * Tears down a loaded native ad as a no-argument callback, then reports an error result afterward.
 */
package ad.windmill

import ads.reward.AdCache
import ads.reward.AdResult
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import kotlin.jvm.internal.Ref

/** 销毁原生广告物料的回调。
 *  销毁顺序：dataRef → ad，最后关闭 handle 并推送错误结果。
 */
internal class AdDisposer(
    private val dataRef: Ref.ObjectRef<WMNativeAdData?>,
    private val ad: WMNativeAd,
    private val handle: AdCache.AdHandle,
    private val onResult: (AdResult) -> Unit,
) : () -> Unit {

    override fun invoke() {
        try {
            dataRef.element?.destroy()
        } finally {
            // Nested finally blocks keep the later steps running if a destroy throws, so the
            // handle still closes and the result still fires.
            try {
                ad.destroy()
            } finally {
                handle.close()
                onResult(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
            }
        }
    }
}
