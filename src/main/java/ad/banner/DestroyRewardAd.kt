/*
 * Waits the configured grace period before destroying the reward ad, so the ad stays alive for
 * late callbacks; an exception from destroy is only logged.
 */
package ad.banner

import android.util.Log
import ads.core.AdOutcome
import app.model.AdDisplayConfig
import com.windmill.sdk.reward.WMRewardAd
import kotlinx.coroutines.delay

internal suspend fun destroyRewardAd(
    ad: WMRewardAd
) {
    delay(AdDisplayConfig.adRecoveryGraceMs)

    try {
        ad.destroy()
    } catch (throwable: Throwable) {
        Log.e(
            "ad-sdk",
            "激励视频迟到回调后释放 回调抛出异常，本次广告按失败处理",
            throwable
        )
        AdOutcome.Failed("广告加载失败，请稍后再试")
    }
}
