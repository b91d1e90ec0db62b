package app.model

/** Result of a gift check: whether it is still pending, the participation data and an optional message. */
data class GiftCheckResult(
    val pending: Boolean,
    val participation: GiftParticipation,
    val message: String?,
)
