/*
 * Result value where only status is required; the other fields default to 0, null, false or an
 * empty string.
 */
package app.reward

data class RewardBoxResult(
    val status: String,
    val amount: Int = 0,
    val transactionId: String? = null,
    val animate: Boolean = false,
    val message: String = "",
    val eventId: String? = null
)
