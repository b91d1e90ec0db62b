/*
 * Pure rules decide whether an ad slot may show now, using per-day usage from an AdSession and
 * limits from an AdStrategy. findBlockReason runs its checks in a fixed order and returns the
 * first user-facing message, or null to allow. canShow reduces that to a boolean, and
 * findFirstShowable returns the first allowed slot in list order. Usage is keyed by the business
 * day of nowMs, so one nowMs keeps every check on the same day.
 */
package app.model

import app.realtime.AdSession
import app.util.DateFormatter

/**
 * 广告判定引擎（纯规则，不依赖 Android）。
 *
 * 输入：候选广告位列表 + 当前会话已用次数 + 用户特征；
 * 输出：每个广告位是否允许展示、被拦截的原因。
 */
object AdDecider {

    /**
     * 判断单个广告位是否允许展示。
     * 返回 null 表示允许；否则返回错误提示。
     */
    fun findBlockReason(
        slot: AdSlot,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ): String? {
        // 免频控且带有决策 id 的广告位直接放行
        if (slot.frequencyExempt && slot.decisionId.isNotBlank()) return null

        // Computed once so that the total and per-slot IPU checks read the same day's counters.
        val day = DateFormatter.businessDayKey(nowMs)

        // 1) 新人保护期
        if (isNewUser && slot.adType != null &&
            strategy.newUserBlockTypes.contains(slot.adType.code)
        ) {
            return "当前处于新人保护期，暂不展示此类型广告"
        }

        // 2) 当日总 IPU 上限
        if (strategy.dailyIpuCap > 0) {
            val totalIpu = session.getTotalIpu(day)
            if (totalIpu >= strategy.dailyIpuCap) return "今日广告展示次数已达上限，请明天再试"
        }

        // 3) 单广告位 IPU 上限
        if (slot.freqLimitPerDay > 0) {
            val usedIpuToday = session.getSlotIpu(slot.code, day)
            if (usedIpuToday >= slot.freqLimitPerDay) return "该广告位今日展示次数已达上限，请明天再试"
        }

        // 4) 最小间隔
        if (slot.minIntervalSec > 0 && !isWelfareSlot(slot)) {
            val lastAt = session.getLastShownAt(slot.code)
            // Worked example: with minIntervalSec 30 and the last showing 12,500 ms ago, gap is
            // 30,000 - 12,500 = 17,500, and the message rounds up to (17,500 + 999) / 1000 = 18
            // seconds.
            val gap = slot.minIntervalSec * 1000L - (nowMs - lastAt)
            // A lastAt of 0 or less is treated as never shown, so no wait is imposed.
            if (lastAt > 0 && gap > 0) {
                return "广告展示间隔未到，请在 ${(gap + 999) / 1000} 秒后重试"
            }
        }

        return null
    }

    fun canShow(
        slot: AdSlot,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMs: Long
    ): Boolean = findBlockReason(slot, session, strategy, isNewUser, nowMs) == null

    /** 返回列表中第一个可展示的广告位。 */
    fun findFirstShowable(
        slots: List<AdSlot>,
        session: AdSession,
        strategy: AdStrategy,
        isNewUser: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ): AdSlot? = slots.firstOrNull { canShow(it, session, strategy, isNewUser, nowMs) }

    /** 是否为福利场景（插屏广告且 scene 为 `signin_makeup` 或 `welfare_<n>` / `gift_<n>`）。 */
    fun isWelfareSlot(slot: AdSlot): Boolean {
        if (slot.adType != AdType.INTERSTITIAL) return false
        if (slot.scene == "signin_makeup") return true
        // The whole scene must match a positive number with no leading zero: "gift_3" qualifies,
        // while "gift_0" and "welfare_01" do not.
        return Regex("(?:welfare|gift)_[1-9][0-9]*").matches(slot.scene)
    }

    /**
     * 返回广告位的展示延迟（毫秒），负值按 0 处理。
     */
    fun getDelayMillis(slot: AdSlot): Long = slot.showDelaySec.coerceAtLeast(0) * 1000L
}
