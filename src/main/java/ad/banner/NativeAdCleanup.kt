/*
 * Tears down a failed native banner load. It destroys the NativeAdView in the group, then the
 * WMNativeAdData held in holder, then the WMNativeAd loader, and it always ends by reporting
 * AdOutcome.Failed to onResult. The instance is itself a () -> Unit, so it can be passed over as a
 * plain callback.
 */
package ad.banner

import android.view.ViewGroup
import ads.core.AdOutcome
import app.ui.components.NativeAdView
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import kotlin.jvm.internal.Ref

/**
 * 清理旧的 NativeAdView 和 WMNativeAdData，并向外层报告失败结果。
 */
internal class NativeAdCleanup(
    private val group: ViewGroup,
    private val holder: Ref.ObjectRef<WMNativeAdData?>,
    private val nativeAd: WMNativeAd,
    private val onResult: (AdOutcome) -> Unit,
) : () -> Unit {

    /**
     * 释放旧的广告视图和缓存数据，然后以“请稍后再试”失败结果通知调用方。
     * finally 保证即使中间某一步抛异常，后续的清理仍然会执行。
     */
    fun releaseAndReportFailure() {
        // Each step sits in the finally of the step before it. A throwing destroy therefore never
        // skips the later ones, but an exception still reaches the caller once onResult has run.
        try {
            // 销毁 ViewGroup 中的 NativeAdView 子视图
            val child = group.getChildAt(0) as? NativeAdView
            // Only the child at index 0 is checked. A missing child or one of another type is left
            // as it is.
            child?.destroy()
        } finally {
            try {
                // 释放已持有的 WMNativeAdData
                val oldData = holder.element
                oldData?.destroy()
            } finally {
                try {
                    // 释放 WMNativeAd 加载器
                    nativeAd.destroy()
                } finally {
                    // 统一通知调用方广告不可用
                    onResult(AdOutcome.Failed("广告暂不可用，请稍后再试"))
                }
            }
        }
    }

    // 兼容 Function0<Unit> 调用方式
    override fun invoke() = releaseAndReportFailure()
}
