/*
 * Wraps the welfare endpoints of ApiClient: each suspend method sends one request inside
 * ApiCall.call and turns the JSON object that comes back into a WelfareSummary, WelfareReservation
 * or WelfareClaim. The class keeps no state beyond the shared client, and claim ids are put into
 * the path unchanged.
 */
package app.ads

import app.model.WelfareClaim
import app.model.WelfareReservation
import app.model.WelfareSummary
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

class WelfareApi(
    private val api: ApiClient,
) {

    suspend fun fetchWelfare(): LoadResult<WelfareSummary> = ApiCall.call {
        WelfareSummary.fromJson(requireNotNull(api.getJsonObject("/app/welfare")))
    }

    suspend fun listReservations(): LoadResult<WelfareReservation> = ApiCall.call {
        // Unlike the other methods, this one uses a POST with no body and casts the result, so a
        // null or non-object response fails with a cast exception instead of requireNotNull's
        // IllegalArgumentException.
        WelfareReservation.fromJson(api.post("/app/welfare/reservations") as JSONObject)
    }

    suspend fun submitClaim(kind: String, targetId: String): LoadResult<WelfareClaim> = ApiCall.call {
        WelfareClaim.fromJson(
            requireNotNull(
                api.postWithBody(
                    "/app/welfare/claims",
                    JSONObject().put("kind", kind).put("target_id", targetId),
                ) as? JSONObject,
            ),
        )
    }

    suspend fun fetchClaim(id: String): LoadResult<WelfareClaim> = ApiCall.call {
        WelfareClaim.fromJson(requireNotNull(api.getJsonObject("/app/welfare/claims/$id")))
    }

    /**
     * requestId goes in the body as request_id, separate from the claim id in the path.
     */
    suspend fun sendInterstitial(id: String, requestId: String): LoadResult<WelfareClaim> = ApiCall.call {
        WelfareClaim.fromJson(
            requireNotNull(
                api.postWithBody(
                    "/app/welfare/claims/$id/interstitial",
                    JSONObject().put("request_id", requestId),
                ) as? JSONObject,
            ),
        )
    }
}
