/*
 * Exposes the gift-activity, participation and voucher endpoints of ApiClient as suspend
 * functions; each function runs its request inside apiCall and turns the JSON reply into a model.
 * List reads build a query map that always holds page and adds a filter only when it is non-null,
 * then parse a Page. Single reads parse an empty JSONObject when the body is null. Writes post to
 * an activity or participation path. No state is kept between calls.
 */
package app.api

import app.model.Page
import app.model.GiftActivity
import app.model.GiftCheckResult
import app.model.GiftParticipation
import app.model.GiftProgress
import app.model.JsonFields
import app.model.ProductVoucher
import app.net.ApiClient
import app.net.ApiCall.call as apiCall
import org.json.JSONObject

class GiftService(private val api: ApiClient) {

    suspend fun getGiftActivities(page: Int = 1, dayGroup: String? = null) = apiCall {
        val params = mutableMapOf<String, String>()
        params["page"] = page.toString()
        // A null dayGroup leaves the key out entirely, so getGiftActivities(2) sends only
        // {page=2}.
        if (dayGroup != null) params["day_group"] = dayGroup
        val json = api.getWithParams("/app/gifts/activities", params) as JSONObject
        Page.fromJson(json) { GiftActivity.fromJson(it) }
    }

    suspend fun getGiftActivity(activityId: String) = apiCall {
        val json = api.get("/app/gifts/activities/$activityId") as JSONObject?
        GiftActivity.fromJson(json ?: JSONObject())
    }

    suspend fun cancelParticipation(participationId: String) = apiCall {
        api.post("/app/gifts/participations/$participationId/cancel")
        // The response body is discarded, so callers learn of success only from apiCall's result.
        Unit
    }

    suspend fun checkInParticipation(participationId: String, adSessionId: String) = apiCall {
        val payload = JSONObject().put("ad_session_id", adSessionId)
        // A null body fails requireNotNull inside apiCall. A missing pending or participation
        // field throws from getBoolean or getJSONObject, while message is read leniently.
        val json = requireNotNull(api.post("/app/gifts/participations/$participationId/check-in", payload)) as JSONObject
        GiftCheckResult(
            pending = json.getBoolean("pending"),
            participation = GiftParticipation.parse(json.getJSONObject("participation")),
            message = json.optString("message")
        )
    }

    suspend fun joinActivity(activityId: String) = apiCall {
        // Unlike the GET reads, a null body is not replaced here; the non-null cast fails instead.
        val json = api.post("/app/gifts/activities/$activityId/join") as JSONObject
        GiftParticipation.parse(json)
    }

    suspend fun getGiftState() = apiCall {
        val json = api.get("/app/gifts/state") as JSONObject?
        GiftProgress.fromJson(json ?: JSONObject())
    }

    suspend fun retryIssue(participationId: String) = apiCall {
        val json = api.post("/app/gifts/participations/$participationId/retry-issue") as JSONObject
        GiftParticipation.parse(json)
    }

    suspend fun getVoucher(voucherId: String) = apiCall {
        val json = api.get("/app/shop/vouchers/$voucherId") as JSONObject?
        ProductVoucher.fromJson(json ?: JSONObject())
    }

    suspend fun getVouchers(page: Int = 1, status: String? = null, productId: String? = null) = apiCall {
        val params = mutableMapOf<String, String>()
        params["page"] = page.toString()
        if (status != null) params["status"] = status
        if (productId != null) params["product_id"] = productId
        // With status "used" and no productId the query is {page=1, status=used}.
        val json = api.getWithParams("/app/shop/vouchers", params) as JSONObject
        Page.fromJson(json) { ProductVoucher.fromJson(it) }
    }
}
