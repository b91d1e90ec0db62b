/*
 * Holds the identity screen state. It starts loading, with empty name and ID-card inputs, no
 * consent and no messages.
 */
package app.identity

import app.model.MeRealName

data class IdentityState(
    val loading: Boolean = true,
    val identity: MeRealName = MeRealName(),
    val identified: Boolean = false,
    val name: String = "",
    val idCard: String = "",
    val consent: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
