/*
 * Holds one watch record as an immutable data class.
 */
package app.ads

data class WatchRecord(
    val id: String,
    val startedAt: String,
    val completed: Boolean,
    val status: String,
    val walletAmount: Int,
    val transactionId: String?,
    val legacy: Boolean
)
