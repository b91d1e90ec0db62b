/*
 * Maps slot status codes to display labels, with unknown codes falling to a default, and picks
 * which slot to feature by status priority.
 */
package app.model

// 福利时段展示状态与状态文案。

fun statusLabel(status: String) = when (status) {
    "PENDING" -> "核验中"; "HELD" -> "奖励审核中"; "READY" -> "立即领取"
    "CREDITED" -> "已领取"; "REJECTED" -> "未通过"; "EXPIRED" -> "已结束"
    "FUTURE" -> "未到时间"; else -> "暂未开放"
}

/**
 * Priority runs PENDING/HELD, READY, FUTURE, CREDITED, then the first slot; an empty list makes
 * first() throw NoSuchElementException.
 */
fun pickSlot(slots: List<WelfareSlot>): WelfareSlot =
    slots.firstOrNull { it.displayStatus in listOf("PENDING", "HELD") }
        ?: slots.firstOrNull { it.displayStatus == "READY" }
        ?: slots.firstOrNull { it.displayStatus == "FUTURE" }
        ?: slots.firstOrNull { it.displayStatus == "CREDITED" }
        ?: slots.first()
