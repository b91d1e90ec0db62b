/*
 * Holds a bounded list of income notices that are shown one at a time. enqueueAll filters and
 * sorts new notices, and pollNext hands out the head and records when its actor was shown. Both
 * paths read that shared time map to enforce a per-actor cooldown.
 */
package app.reward

/** 收益通知队列；按 id 去重，并限制已见记录与展示记录的数量 */
class IncomeNoticeQueue {
    private val notices = arrayListOf<IncomeNotice>()
    private val seenIds = linkedSetOf<String>()
    private val lastShownAt = linkedMapOf<String, Long>()

    fun clear() = notices.clear().also { seenIds.clear(); lastShownAt.clear() }

    /** 清除过期记录，返回是否还有可展示的记录 */
    fun pruneExpired(now: Long): Boolean {
        notices.removeAll { it.expiresAt <= now }
        return notices.isNotEmpty()
    }

    /** 取出下一条可展示的记录（跳过过期和冷却中的用户），并记下该用户的展示时刻 */
    fun pollNext(now: Long, policy: IncomeNoticePolicy): IncomeNotice? {
        notices.removeAll { notice ->
            notice.expiresAt <= now || lastShownAt[notice.actor]?.let { now - it < policy.userCooldownMs } == true
        }
        // Removing the actor before reinserting it moves it to the end of insertion order, so the
        // oldest entry is evicted once the map goes past 128.
        return notices.removeFirstOrNull()?.also { lastShownAt.remove(it.actor); lastShownAt[it.actor] = now
            if (lastShownAt.size > 128) lastShownAt.remove(lastShownAt.keys.first()) }
    }

    /** 先清过期，再加入未见过且有效的记录，跳过冷却中的用户并替换同用户的旧记录；受邀优先，再按过期时间倒序，超出上限时截掉队尾 */
    fun enqueueAll(items: List<IncomeNotice>, now: Long, policy: IncomeNoticePolicy) {
        notices.removeAll { it.expiresAt <= now }
        items.forEach {
            // The id is marked seen even when the cooldown then rejects it, so that notice is not
            // queued again while its id is still remembered.
            if (it.id.isBlank() || it.actor.isBlank() || it.nickname.isBlank() || it.amount <= 0 || it.expiresAt <= now || !seenIds.add(it.id)) return@forEach
            if (seenIds.size > 128) seenIds.remove(seenIds.first())
            if (lastShownAt[it.actor]?.let { time -> now - time < policy.userCooldownMs } == true)
                return@forEach
            notices.removeAll { notice -> notice.actor == it.actor }
            notices.add(it)
        }
        notices.sortWith(compareByDescending<IncomeNotice> { it.invited }.thenByDescending { it.expiresAt })
        // Because trimming happens after sorting, non-invited notices that expire soonest are
        // dropped first.
        while (notices.size > policy.queueSize) notices.removeAt(notices.lastIndex)
    }
}
