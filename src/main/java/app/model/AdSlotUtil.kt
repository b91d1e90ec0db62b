/*
 * Turns a day index and an optional end day into a range label and status codes into display text.
 * It also picks which welfare slot to show first, ranked by status.
 */
package app.model

fun dayRangeLabel(dayIndex: Int, estDays: Int?): String = formatRange(dayIndex, estDays)

/**
 * For example, (3, 5) gives "3–5", while (3, 3), (3, 2) and (3, null) all give "3".
 */
fun formatRange(dayIndex: Int, estDays: Int?): String =
    if (estDays != null && estDays > dayIndex) "$dayIndex–$estDays" else "$dayIndex"

fun statusLabel(status: String): String = when (status) {
    "CREDITED" -> "已领取"
    "REJECTED" -> "未通过"
    "EXPIRED" -> "已结束"
    "PENDING" -> "核验中"
    "HELD" -> "奖励审核中"
    "READY" -> "立即领取"
    "FUTURE" -> "未到时间"
    else -> "暂未开放"
}

/**
 * The list must not be empty, because the final fallback calls last().
 */
fun pickSlot(slots: List<WelfareSlot>): WelfareSlot =
    slots.firstOrNull { it.displayStatus in setOf("PENDING", "HELD") }
        ?: slots.firstOrNull { it.displayStatus == "READY" }
        ?: slots.firstOrNull { it.displayStatus == "FUTURE" }
        ?: slots.firstOrNull { it.displayStatus == "CREDITED" }
        ?: slots.last()
