/*
 * The leaderboard's filters as the server takes them: the board (what is ranked: income, invites,
 * tasks) and the period it is counted over (Beijing day, Monday-to-Sunday week, month), each with
 * its wire value and label, and the unit a board's score is shown in.
 */
package app.model

enum class LeaderboardKind(val wireValue: String, val label: String, val unit: String) {
    Income("income", "收益榜", ""),
    Invite("invite", "邀请榜", "人"),
    Task("task", "任务榜", "次"),
}

enum class LeaderboardPeriod(val wireValue: String, val label: String) {
    Day("day", "日榜"),
    Week("week", "周榜"),
    Month("month", "月榜"),
}
