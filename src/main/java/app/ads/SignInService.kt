/*
 * Calls the daily sign-in endpoints on the shared ApiClient and turns each JSON reply into a model
 * through that model's from factory, with every request run inside ApiCall.execute.
 */
package app.ads

import app.model.SignInCalendar
import app.model.SignInResult
import app.model.SignInStatus
import app.net.ApiCall
import app.net.ApiClient
import org.json.JSONObject

class SignInService(private val api: ApiClient) {
    suspend fun fetchSignInStatus(): SignInStatus = ApiCall.execute {
        SignInStatus.from(api.get("/app/sign-in"))
    }

    /**
     * Posts an empty JSON object, so the request carries no fields of its own.
     */
    suspend fun signIn(): SignInResult = ApiCall.execute {
        SignInResult.from(api.post("/app/sign-in", JSONObject()))
    }

    suspend fun fetchCalendar(year: Int? = null, month: Int? = null): SignInCalendar =
        ApiCall.execute {
            SignInCalendar.from(
                api.getJsonObject(
                    "/app/sign-in/calendar",
                    mapOf("year" to year?.toString(), "month" to month?.toString()),
                ),
            )
        }

    suspend fun makeUpSignIn(date: String, adRequestId: String?): SignInResult = ApiCall.execute {
        val body = JSONObject().put("sign_date", date)
        // The ad request id is sent only when one is given; a null leaves the key out of the body.
        adRequestId?.let { body.put("ad_request_id", it) }
        SignInResult.from(api.post("/app/sign-in/makeup", body))
    }

}
