/*
 * Holds one watch entry with its wallet amount and optional transaction id.
 */
package app.api

data class WatchRecord(
    val id: String,
    val startedAt: String,
    val completed: Boolean,
    val status: String,
    val walletAmount: Int,
    val transactionId: String?,
    val legacy: Boolean,
)
