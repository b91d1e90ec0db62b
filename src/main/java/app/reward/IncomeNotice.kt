/*
 * Value record that IncomeNoticeQueue deduplicates by id and drops once expiresAt passes.
 */
package app.reward

data class IncomeNotice(
    val id: String,
    val actor: String,
    val nickname: String,
    val amount: Long,
    val invited: Boolean,
    val expiresAt: Long)
