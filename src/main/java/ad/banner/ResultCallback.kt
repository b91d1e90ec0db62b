/*
 * Wraps onResult so that a late failure also fails the container.
 */
package ad.banner

import ads.core.AdOutcome
import ads.core.BannerContainer
import d6.m_2

/** 结果回调包装：转发结果；会话已结束时的失败结果还需收口容器。 */
class ResultCallback(
    private val job: m_2,
    private val onResult: (AdOutcome) -> Unit,
    private val container: BannerContainer
) : (AdOutcome) -> Unit {
    override fun invoke(outcome: AdOutcome) {
        // Liveness is read before forwarding, so if the session ends during onResult, the
        // container is still not failed.
        val alive = job.isActive
        onResult(outcome)
        // 转发前会话已结束且结果为失败时收口容器。
        if (!alive && outcome is AdOutcome.Failed) container.fail()
    }
}
