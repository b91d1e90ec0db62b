/*
 * The outcome of a family request sent with an idempotency key (dissolve, extract): its status and
 * the amount it moved.
 */
package app.model

import org.json.JSONObject

data class Deferred(val status: String, val amount: Int) {
    /** An extract that found nothing to move. */
    val emptyWallet: Boolean get() = status == "skipped" || amount == 0
    val extractedCents: Int get() = amount

    companion object {
        fun fromJson(json: JSONObject?): Deferred =
            Deferred(json?.optString("status").orEmpty(), JsonFields.getInt(json, "amount", 0))
    }
}
