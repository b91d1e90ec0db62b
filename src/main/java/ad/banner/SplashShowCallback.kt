/*
 * Receives the result of a splash content check and decides whether to show the loaded splash ad
 * in the container. It drops the call when the caller continuation is no longer active or the
 * session refuses a splash show. A failed check or an unavailable page or slot maps to Blocked,
 * and an unready ad maps to Failed. Any exception, including one from showAd, is logged and turned
 * into Failed.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import ads.core.AdOutcome
import app.model.AdSlot
import com.windmill.sdk.splash.WMSplashAd
import kotlinx.coroutines.CancellableContinuation

internal class SplashShowCallback(
    private val onResult: (AdOutcome) -> Unit, /*结果回调*/
    private val callerJob: CancellableContinuation<*>, /*调用任务*/
    private val session: AdSession, /*广告会话*/
    private val loader: WindmillAdLoader, /*加载器*/
    private val activity: Activity, /*页面*/
    private val placementId: String, /*广告位ID*/
    private val startTime: Long, /*开始时间*/
    private val slot: AdSlot, /*广告位*/
    private val ad: WMSplashAd, /*广告*/
    private val group: ViewGroup /*广告容器*/
) : (Boolean) -> Unit {
    override fun invoke(passed: Boolean) {
        try {
            /*任务是否取消和会话是否是开启状态*/
            if (!callerJob.isActive) return
            if (!session.canShowSplash()) return
            /*内容检查未通过或当前不可展示时，按不可用处理*/
            if (!passed || !loader.canShow(activity, placementId, startTime) || !loader.canShowSlot(slot)) {
                onResult(AdOutcome.Blocked("暂时没有可播放的广告，请稍后再试"))
                return
            }
            /*判断一下准备显示的广告是否已就绪 如果未就绪 则执行 Failed*/
            if (!ad.isReady) {
                onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
                return
            }
            ad.showAd(group) /*显示广告*/
        } catch (throwable: Throwable) {
            Log.e(
                "ad-sdk",
                "开屏内容检查后展示 回调抛出异常，本次广告按失败处理",
                throwable
            )
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}
