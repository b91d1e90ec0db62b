/*
 * Suspends for the configured loading timeout, then reports a timeout and delivers Failed unless
 * the session is active; cancelling the coroutine during the delay skips both.
 */
package ad.banner

import ads.core.AdOutcome
import app.model.AdDisplayConfig
import kotlinx.coroutines.delay

internal suspend fun timeoutCheck( /*超时检查*/
    session: AdSession, /*广告会话*/
    reporter: AdEventReporter?, /*事件汇报*/
    onResult: (AdOutcome) -> Unit /*结果回调*/
) {
    delay(AdDisplayConfig.adLoadingTimeoutMs) /*等待加载超时时间*/
    if (session.isActive()) return /*如果会话已是活跃状态，则返回*/
    reporter?.report("timeout") /*事件汇报*/
    onResult(AdOutcome.Failed("广告加载超时，请稍后再试")) /*结果回调*/
}
