package app.model

/** 状态转中文标签;forReview 时 PENDING=待审核、否则=待确认,未知状态原样返回。 */
fun statusLabel(status: String, forReview: Boolean = false): String = when (status) {
    "PENDING" -> if (forReview) "待审核" else "待确认"
    "CLAIMED" -> "已领取"
    "USED" -> "已使用"
    "REJECTED" -> "已驳回"
    "PAID" -> "已发放"
    "NOT_REQUIRED" -> "无需奖励"
    "SETTLED" -> "第三方已结算"
    "CANCELLED" -> "已撤销"
    else -> status
}
