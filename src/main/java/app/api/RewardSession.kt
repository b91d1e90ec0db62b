package app.api

data class RewardSession(
    val id: String,
    val token: String,
    val ownerUserId: String,
)
