/*
 * Checks AdDecider.findBlockReason against the counters that AdSession.markShown records. A null
 * reason lets the slot show, and a text is the reason the show is blocked.
 */
package com.ad.app.ads

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.model.AdDecider
import app.model.AdSlot
import app.model.AdStrategy
import app.model.AdType
import app.realtime.AdSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local ad rules, on the session store's per-day counters: a slot's daily limit and its interval. */
@RunWith(RobolectricTestRunner::class)
class AdDeciderTest {
    private val session = AdSession(ApplicationProvider.getApplicationContext<Application>())
    private val strategy = AdStrategy(0, 0, emptyList())

    @Test
    fun dailyLimitBlocksAfterTheLastAllowedShow() {
        // With a limit of 2 and no interval, the first show leaves one more allowed and the second
        // reaches the limit.
        val slot = AdSlot("tobid", "reward_box", AdType.REWARD, 1, freqLimitPerDay = 2, minIntervalSec = 0, showDelaySec = 0)
        session.markShown(slot.code)
        assertNull(AdDecider.findBlockReason(slot, session, strategy, false))
        session.markShown(slot.code)
        assertEquals("该广告位今日展示次数已达上限，请明天再试", AdDecider.findBlockReason(slot, session, strategy, false))
    }

    @Test
    fun intervalBlocksUntilItHasPassed() {
        // A daily limit of 0 blocks nothing here, so only the 30-second interval is under test.
        val slot = AdSlot("tobid", "reward_box", AdType.REWARD, 1, freqLimitPerDay = 0, minIntervalSec = 30, showDelaySec = 0)
        session.markShown(slot.code)
        val shownAt = session.getLastShownAt(slot.code)
        // The last argument is the time of the check. At 12.5 s after the show, 17.5 s remain, and
        // the message rounds that up to 18.
        assertEquals("广告展示间隔未到，请在 18 秒后重试", AdDecider.findBlockReason(slot, session, strategy, false, shownAt + 12_500))
        // At exactly 30 s the interval counts as passed.
        assertNull(AdDecider.findBlockReason(slot, session, strategy, false, shownAt + 30_000))
    }
}
