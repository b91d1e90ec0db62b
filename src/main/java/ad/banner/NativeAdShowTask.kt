/*
 * Runs the presentation step of a native banner after the content check, whose result is the
 * Boolean argument. It quits without reporting when the job, the container or the queue shows the
 * request is stale. When showing is not allowed it reports NoFill or Deferred and releases the
 * container. Otherwise it registers dislike and interaction callbacks on the WMNativeAdData and
 * mounts the ad view into group, recording it in holder. Native ads are built and bound here.
 * Express ads are attached and then rendered by the SDK, and they finish in onADRenderSuccess or
 * onADError. Every callback catches Throwable and turns it into AdOutcome.Failed.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import ads.core.AdOutcome
import ads.core.BannerContainer
import app.model.AdSlot
import app.ui.components.NativeAdView
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAdData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * 校验当前请求和页面展示条件是否仍有效，
 * 然后执行实际的广告展示流程。
 *
 * 特质：Function1<Boolean, Unit>
 * - true  → 内容检查通过，继续展示流程
 * - false → 暂无可播放的广告，结束广告请求
 */
internal class NativeAdShowTask(
    private val activity: Activity,
    private val placement: String,
    private val timeoutMs: Long,
    private val slot: AdSlot,
    private val reporter: AdEventReporter?,
    private val data: WMNativeAdData,
    private val holder: Ref.ObjectRef<View?>,
    private val group: ViewGroup,
    private val loader: AdLoader,
    private val container: BannerContainer,
    private val queue: CollectionViewModel,
    private val job: Job,
    private val onResult: (AdOutcome) -> Unit,
    private val onClosed: (AdOutcome) -> Unit,
) : (Boolean) -> Unit {

    /**
     * 核心展示逻辑。
     * 执行步骤：
     * 1. 检查守卫（协程是否仍活跃 / 容器是否已释放 / 请求队列是否就绪）
     * 2. 通过 checkRateLimit + checkSlot 双重校验，不通过则上报取消
     * 3. 注册 dislike 和 interaction 回调（点击、曝光、渲染、关闭、错误）
     * 4. 根据模板/原生类型分别渲染
     * 回调中抛出的异常均按本次广告失败处理。
     *
     * @param isPageVisible 内容检查结果；false 时按暂无可播放广告处理
     */
    override fun invoke(isPageVisible: Boolean) {
        try {
            // A cancelled job, a released container or a queue that is not ready means the request
            // is no longer wanted, so it ends with no outcome at all.
            if (!job.isActive || container.released || !queue.isReady()) return
            if (!isPageVisible) {
                onResult(AdOutcome.NoFill("暂时没有可播放的广告，请稍后再试"))
                // Release follows each terminal outcome here, and the callbacks below treat
                // container.released as the signal to stay silent.
                container.release()
                return
            }
            // The rate limit is checked first. Because || short-circuits, checkSlot runs only when
            // the rate limit passes.
            if (!AdLoader.checkRateLimit(loader, activity, placement, timeoutMs) || !AdLoader.checkSlot(loader, slot)) {
                // 页面展示条件已变化，上报取消事件并中断流程
                reporter?.report(
                    "cancelled",
                    extraPayloadJson = JSONObject().put("phase", "presentation")
                        .put("reason_code", "page_not_current"),
                )
                onResult(AdOutcome.Deferred("页面展示条件已变化"))
                container.release()
                return
            }
            // 注册 dislike 回调：用户点击“不感兴趣”后的处理
            data.setDislikeInteractionCallback(activity, object : WMNativeAdData.WMDislikeInteractionCallback {
                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    try {
                        if (container.released) return
                        // For express ads only an enforced selection closes the banner. Native ads
                        // close on any selection.
                        if (data.isExpressAd && !enforce) return
                        // 上报关闭事件
                        reporter?.report("closed", data.adInfo)
                        // Completed when the reporter marks the ad as shown, and Skipped
                        // otherwise, including when there is no reporter.
                        onClosed(if (reporter != null && reporter.isShown) AdOutcome.Completed else AdOutcome.Skipped)
                        // 用户主动关闭，释放横幅容器
                        container.dismiss()
                    } catch (e: Throwable) {
                        Log.e("ad-sdk", "原生关闭 回调抛出异常，本次广告按失败处理", e)
                        onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                }

                // Cancelling or showing the dislike dialog needs no handling.
                override fun onCancel() {}
                override fun onShow() {}
            })

            // 注册广告交互回调（点击、曝光、渲染、错误）
            data.setInteractionListener(object : WMNativeAdData.NativeAdInteractionListener {
                override fun onADError(info: AdInfo?, error: WindMillError?) {
                    try {
                        if (container.released) return
                        reporter?.report("show_failed", info, error)
                        onResult(AdOutcome.Failed(ErrorMapper.toUserMessage(error)))
                    } catch (e: Throwable) {
                        Log.e("ad-sdk", "原生错误 回调抛出异常，本次广告按失败处理", e)
                        onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                }

                override fun onADExposed(info: AdInfo?) {
                    try {
                        if (container.released) return
                        // 等待视图可见后上报展示完成事件
                        val view = holder.element
                        // With no view recorded in holder, the exposure is ignored and no 'shown'
                        // event is sent.
                        if (view != null) {
                            // 'shown' and Completed wait until the container reports the view
                            // visible, not just the SDK exposure itself.
                            container.awaitVisible(view) {
                                reporter?.report("shown", info)
                                onResult(AdOutcome.Completed)
                            }
                        }
                    } catch (e: Throwable) {
                        Log.e("ad-sdk", "原生曝光 回调抛出异常，本次广告按失败处理", e)
                        onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                }

                override fun onADRenderSuccess(info: AdInfo?, view: View?, width: Float, height: Float) {
                    try {
                        // Render success matters only for express ads, because the native branch
                        // reports Completed on its own.
                        if (container.released || !data.isExpressAd) return
                        // 渲染成功，拿到模板广告视图
                        val expressView = view ?: data.expressAdView
                        if (expressView == null) {
                            onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
                            return
                        }
                        // 记录新视图并替换 ViewGroup 中的旧视图
                        holder.element = expressView
                        // Re-adding is skipped when the view is already inside group, for example
                        // when the express branch below attached it before render.
                        if (expressView.parent !== group) {
                            (expressView.parent as? ViewGroup)?.removeView(expressView)
                            group.removeAllViews()
                            group.addView(expressView)
                        }
                        onResult(AdOutcome.Completed)
                    } catch (e: Throwable) {
                        Log.e("ad-sdk", "原生渲染 回调抛出异常，本次广告按失败处理", e)
                        onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                }

                override fun onADClicked(info: AdInfo?) {
                    try {
                        if (container.released) return
                        // 上报点击事件
                        reporter?.report("clicked", info)
                    } catch (e: Throwable) {
                        Log.e("ad-sdk", "原生点击 回调抛出异常，本次广告按失败处理", e)
                        onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
                    }
                }
            })

            // Native ads are built and mounted synchronously. Express ads depend on the SDK render
            // callback.
            if (!data.isExpressAd) {
                // --- 原生广告渲染分支 ---
                val appearance = container.nativeAdAppearance
                    ?: error("原生广告缺少当前品牌样式")
                // The error lambda has no AdInfo of its own, so it reports data.adInfo. It stays
                // silent once the container is released.
                val nativeView = NativeAdView(activity, data, appearance) { adError ->
                    if (container.released) return@NativeAdView
                    reporter?.report("show_failed", data.adInfo, adError)
                    onResult(AdOutcome.Failed(ErrorMapper.toUserMessage(adError)))
                }
                // If the container was released while the view was being built, the new view is
                // destroyed, nothing is mounted and no outcome is sent.
                if (container.released) {
                    nativeView.destroy()
                    return
                }
                holder.element = nativeView
                group.removeAllViews()
                group.addView(nativeView)
                nativeView.bindInteraction()
                // Native ads report Completed as soon as they are mounted and bound, without
                // waiting for exposure.
                if (!container.released) onResult(AdOutcome.Completed)
            } else {
                // --- 模板广告渲染分支 ---
                val expressView = data.expressAdView
                // An express view the SDK already holds is attached before render. Otherwise
                // onADRenderSuccess attaches the view it receives.
                if (expressView != null && !container.released && expressView.parent !== group) {
                    holder.element = expressView
                    (expressView.parent as? ViewGroup)?.removeView(expressView)
                    group.removeAllViews()
                    group.addView(expressView)
                }
                if (!container.released) {
                    // For express ads the outcome comes later from onADRenderSuccess or onADError.
                    data.render() // 触发 SDK 内部的模板渲染流程
                }
            }
        } catch (e: Throwable) {
            // Any throw above ends the request as Failed, including the error() raised for a
            // missing nativeAdAppearance. The container is not released on this path.
            Log.e("ad-sdk", "原生内容检查后展示 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}
