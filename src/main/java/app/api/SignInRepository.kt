/*
 * Wraps the sign-in endpoints as suspend calls inside AdCalls.call, turning each JSON response
 * into a calendar, result or status model.
 */
package app.api

import app.model.SignInCalendar
import app.model.SignInInfo
import app.model.SignInResult
import app.network.AdApi
import app.network.AdCalls
import org.json.JSONObject

class SignInRepository(private val api: AdApi) {
    /**
     * An omitted year or month is put in the query map as a null value instead of a number string.
     */
    suspend fun getCalendar(year: Int? = null, month: Int? = null): SignInCalendar = AdCalls.call {
        SignInCalendar.fromJson(
            api.getJson(
                "/app/sign-in/calendar",
                mapOf(
                    "year" to year?.toString(),
                    "month" to month?.toString()
                )
            ) as JSONObject
        )
    }

    suspend fun makeUpSignIn(signDate: String, adRequestId: String?): SignInResult = AdCalls.call {
        val body = JSONObject().put("sign_date", signDate)
        // Without an ad request id, the body holds only sign_date.
        if (adRequestId != null) {
            body.put("ad_request_id", adRequestId)
        }
        SignInResult.PARSER.parse(api.postJson("/app/sign-in/makeup", body) as JSONObject)
    }

    suspend fun signIn(): SignInResult = AdCalls.call {
        // Sends an empty JSON object as the body.
        SignInResult.PARSER.parse(api.postJson("/app/sign-in", JSONObject()) as JSONObject)
    }

    suspend fun getSignInStatus(): SignInInfo = AdCalls.call {
        SignInInfo.fromJson(api.getJson("/app/sign-in") as JSONObject)
    }
}
