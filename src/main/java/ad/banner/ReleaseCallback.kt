/*
 * Maps a release reason string to a terminal outcome.
 */
package ad.banner

import app.ads.RewardSession
import ads.core.AdOutcome
import org.json.JSONObject

/**
 * 释放回调：上报 cancelled 及释放原因后，按会话是否已获奖励向业务层返回终态。
 */
class ReleaseCallback(
    private val reporter: AdEventReporter?,
    private val onResult: (AdOutcome) -> Unit,
    private val session: AdSession,
    private val rewardSession: RewardSession,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        reporter?.report("cancelled", extra = JSONObject().put("release_reason", reason))
        // The choice depends only on session.hasReward, and both outcomes carry rewardSession.id.
        // This means a release that happens after a reward still ends as Rewarded.
        onResult(
            if (session.hasReward) AdOutcome.Rewarded(rewardSession.id)
            else AdOutcome.Interrupted(rewardSession.id)
        )
    }
}
