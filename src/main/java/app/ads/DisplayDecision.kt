/*
 * Whether an ad may be shown, why, and its config.
 */
package app.ads

import app.model.AdConfig

data class DisplayDecision(
    val allowed: Boolean,
    val reason: String,
    val config: AdConfig,
)
