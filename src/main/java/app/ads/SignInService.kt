/*
 * Calls the daily sign-in endpoints on the shared ApiClient and turns each JSON reply into a model
 * through that model's parser, with every request run inside ApiCall.call.
 */
package app.ads

import app.model.SignInCalendar
import app.model.SignInResult
import app.model.SignInStatus
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

class SignInService(private val api: ApiClient) {
    suspend fun fetchSignInStatus(): LoadResult<SignInStatus> = ApiCall.call {
        SignInStatus.factory.parse(api.get("/app/sign-in") as? JSONObject)
    }

    /**
     * Posts an empty JSON object, so the request carries no fields of its own.
     */
    suspend fun signIn(): LoadResult<SignInResult> = ApiCall.call {
        SignInResult.parse(api.postWithBody("/app/sign-in", JSONObject()) as? JSONObject)
    }

    suspend fun fetchCalendar(year: Int? = null, month: Int? = null): LoadResult<SignInCalendar> =
        ApiCall.call {
            SignInCalendar.fromJson(
                requireNotNull(api.getJsonObject(
                    "/app/sign-in/calendar",
                    mapOf("year" to year?.toString(), "month" to month?.toString()),
                )),
            )
        }

    suspend fun makeUpSignIn(date: String, adRequestId: String?): LoadResult<SignInResult> = ApiCall.call {
        val body = JSONObject().put("sign_date", date)
        // The ad request id is sent only when one is given; a null leaves the key out of the body.
        adRequestId?.let { body.put("ad_request_id", it) }
        SignInResult.parse(api.postWithBody("/app/sign-in/makeup", body) as? JSONObject)
    }

}
