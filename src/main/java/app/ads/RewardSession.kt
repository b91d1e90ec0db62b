/*
 * Holds a reward session's id, token, owner user id and optional expiry.
 */
package app.ads

data class RewardSession(
    val id: String,
    val token: String,
    val ownerUserId: String,
    val expiresAt: String?,
)
