package app.model

import app.session.SessionStore
import app.util.DateFormatter

/**
 * 广告展示资格校验：把“今天能不能展示、还差几秒”的判断集中到一处。
 *
 * 校验顺序：新人保护期 → 用户计划日上限 → 广告位日上限 → 展示间隔。不持有状态，只从 [SessionStore] 读取计数与时间。
 */
object AdDisplayChecker {

    /**
     * 返回广告无法展示的用户文案；允许展示则返回 null。
     *
     * @param slot              广告位（决定日上限、展示间隔、广告类型）
     * @param session           会话仓库，用于读取今日已展量与上次展示时间
     * @param strategy          用户的计划与策略（IPU 日上限、新人保护期屏蔽的广告类型）
     * @param isNewUser         当前用户是否处于新人保护期
     * @param nowMillis         当前毫秒时间，默认系统时间
     */
    fun getBlockReason(
        slot: AdSlot,
        session: SessionStore,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): String? {
        // The day string comes from nowMillis, not the clock, and keys both the user and slot
        // counters, so counts start fresh under each new formatted day.
        val today = DateFormatter.formatDay(nowMillis)
        val adType = slot.adType

        // A slot with no ad type is never blocked by the new-user rule; checks run in order and
        // the first match wins, so only one reason is returned.
        if (isNewUser && adType != null && adType.code in strategy.newUserBlockTypes) {
            return "当前处于新人保护期，暂不展示此类型广告"
        }
        // A cap of zero or less turns this limit off; with >=, a cap of 3 blocks the fourth
        // display.
        if (strategy.dailyIpuCap > 0 && session.ipuCount(today) >= strategy.dailyIpuCap) {
            return "今日广告展示次数已达上限，请明天再试"
        }
        // Counted per slot code, with the same zero-disables and >= rules as the user cap.
        if (slot.freqLimitPerDay > 0 && session.slotCount(slot.code, today) >= slot.freqLimitPerDay) {
            return "该广告位今日展示次数已达上限，请明天再试"
        }
        if (slot.minIntervalSec > 0) {
            val lastShown = session.lastShown(slot.code)
            // Example: a 30-second interval shown 12,500 ms ago leaves 17,500 ms remaining.
            val remaining = slot.minIntervalSec * 1000L - (nowMillis - lastShown)
            // A lastShown of zero or less counts as never shown, so no wait applies.
            if (lastShown > 0L && remaining > 0L) {
                // Rounds up, so 17,500 ms becomes 18 seconds and any positive wait shows at least
                // 1.
                val seconds = (remaining + 999) / 1000
                return "广告展示间隔未到，请在 $seconds 秒后重试"
            }
        }
        // Null means allowed, which isAllowed and firstAllowed depend on.
        return null
    }

    /** 是否允许展示。 */
    fun isAllowed(
        slot: AdSlot,
        session: SessionStore,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = getBlockReason(slot, session, strategy, isNewUser, nowMillis) == null

    /** 返回第一个允许展示的候选位，都受限则返回 null。 */
    fun firstAllowed(
        slots: List<AdSlot>,
        session: SessionStore,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): AdSlot? = slots.firstOrNull { isAllowed(it, session, strategy, isNewUser, nowMillis) }

    /** 刷新间隔（毫秒），0=不自动刷新。 */
    fun getRefreshIntervalMillis(slot: AdSlot): Long =
        slot.refreshSeconds.coerceAtLeast(0) * 1000L
}
