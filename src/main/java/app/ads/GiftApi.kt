/*
 * Maps gift activity, participation and shop voucher endpoints to suspend calls on ApiClient, each
 * run inside ApiCall.call and parsed into a model type. List calls build a query map and hand each
 * item to a parser through Page.fromJson. Single GET reads fall back to an empty JSONObject when
 * the client returns null, while writes either require a response or cast it. The class keeps no
 * state of its own.
 */
package app.ads

import app.model.GiftActivity
import app.model.GiftCheckResult
import app.model.GiftParticipation
import app.model.GiftProgress
import app.model.JsonFields
import app.model.Page
import app.model.ProductVoucher
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

/**
 * 礼品活动。
 */
class GiftApi(
    private val api: ApiClient,
) {

    /**
     * GET /app/gifts/activities
     */
    suspend fun listActivities(page: Int = 1, requiredDays: String? = null): LoadResult<Page<GiftActivity>> =
        ApiCall.call {
            // Optional filters are added only when non-null, so listActivities(2) sends just
            // page=2.
            val query = buildMap<String, String> {
                put("page", page.toString())
                requiredDays?.let { put("required_days", it) }
            }
            val payload = api.getJsonObject("/app/gifts/activities", query)
            Page.fromJson(payload) { GiftActivity.fromJson(it) }
        }

    /**
     * GET /app/gifts/activities/:id
     */
    suspend fun fetchActivity(id: String): LoadResult<GiftActivity> = ApiCall.call {
        // A null response is parsed as an empty object, so fromJson decides what missing fields
        // become.
        GiftActivity.fromJson(api.getJsonObject("/app/gifts/activities/$id") ?: JSONObject())
    }

    /**
     * POST /app/gifts/participations/:id/check-in
     */
    suspend fun checkIn(participationId: String, requestId: String): LoadResult<GiftCheckResult> = ApiCall.call {
        val resp = requireNotNull(
            api.postWithBody(
                "/app/gifts/participations/$participationId/check-in",
                JSONObject().apply {
                    put("request_id", requestId)
                },
            ) as? JSONObject,
        )
        // getBoolean and getJSONObject throw JSONException if the key is missing, while message
        // alone is optional.
        GiftCheckResult(
            pending = resp.getBoolean("pending"),
            participation = GiftParticipation.parse(resp.getJSONObject("participation")),
            message = JsonFields.optNonBlankString(resp, "message"),
        )
    }

    /**
     * POST /app/gifts/participations/:id/cancel
     */
    suspend fun cancelParticipation(participationId: String): LoadResult<Unit> =
        ApiCall.call { api.post("/app/gifts/participations/$participationId/cancel"); Unit }

    /**
     * GET /app/shop/vouchers（query 透传 status / product_id）。
     */
    suspend fun listVouchers(
        page: Int = 1,
        status: String? = null,
        productId: String? = null,
    ): LoadResult<Page<ProductVoucher>> = ApiCall.call {
        // The query is built the same way as in listActivities: with status and productId both
        // null, only page is sent.
        val query = buildMap<String, String> {
            put("page", page.toString())
            status?.let { put("status", it) }
            productId?.let { put("product_id", it) }
        }
        val payload = api.getJsonObject("/app/shop/vouchers", query)
        Page.fromJson(payload) { ProductVoucher.fromJson(it) }
    }

    /**
     * GET /app/shop/vouchers/:id
     */
    suspend fun fetchVoucher(id: String): LoadResult<ProductVoucher> = ApiCall.call {
        ProductVoucher.fromJson(api.getJsonObject("/app/shop/vouchers/$id") ?: JSONObject())
    }

    /**
     * POST /app/gifts/activities/:id/join
     */
    suspend fun joinActivity(activityId: String): LoadResult<GiftParticipation> = ApiCall.call {
        // The response is cast directly, so a null body fails here instead of falling back as the
        // GET readers do.
        GiftParticipation.parse(api.post("/app/gifts/activities/$activityId/join") as JSONObject)
    }

    /**
     * GET /app/gifts/state
     */
    suspend fun fetchGiftState(): LoadResult<GiftProgress> = ApiCall.call {
        GiftProgress.fromJson(api.getJsonObject("/app/gifts/state") ?: JSONObject())
    }

    /**
     * POST /app/gifts/participations/:id/retry-issue —— 返回参与体。
     */
    suspend fun retryIssue(participationId: String): LoadResult<GiftParticipation> = ApiCall.call {
        GiftParticipation.parse(api.post("/app/gifts/participations/$participationId/retry-issue") as JSONObject)
    }
}
