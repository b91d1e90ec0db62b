/*
 * Wraps the coupon activity and claim endpoints of AdApi in suspend calls, each run inside apiCall
 * and turning the JSON response into model objects through their from factories. The two list
 * methods send the page number as a string query parameter and map every item through
 * ActivityPage.parse; claiming posts a request id and returns the link from the response.
 */
package app.api

import app.model.ActivityPage
import app.model.CouponActivity
import app.model.CouponClaim
import app.network.AdApi
import app.network.apiCall
import org.json.JSONObject

class CouponRepository(private val api: AdApi) {

    suspend fun listActivities(page: Int, category: String? = null): ActivityPage<CouponActivity> {
        return apiCall {
            val params = buildMap {
                put("page", page.toString())
                // A null or blank category leaves the key out of the query, so the server receives
                // only the page.
                if (!category.isNullOrBlank()) put("category", category)
            }
            ActivityPage.parse(api.get("/app/coupons/activities", params)) { CouponActivity.from(it) }
        }
    }

    suspend fun getActivityDetail(id: String): CouponActivity {
        return apiCall {
            CouponActivity.from(api.get("/app/coupons/activities/$id"))
        }
    }

    suspend fun claimActivity(id: String, requestId: String): String {
        return apiCall {
            val body = JSONObject().put("request_id", requestId)
            val response = api.post("/app/coupons/activities/$id/claim", body)
            // A null response falls through to error(), which throws IllegalStateException with
            // the message shown; a present response without redirect_url makes getString throw
            // JSONException instead.
            response?.getString("redirect_url").takeIf { it != null }
                ?: error("领取响应缺少链接")
        }
    }

    suspend fun getClaim(id: String): CouponClaim {
        return apiCall {
            CouponClaim.from(api.get("/app/coupons/claims/$id"))
        }
    }

    suspend fun listClaims(page: Int): ActivityPage<CouponClaim> {
        return apiCall {
            // Same paging scheme as listActivities, but with no category filter.
            ActivityPage.parse(api.get("/app/coupons/claims", mapOf("page" to page.toString()))) {
                CouponClaim.from(it)
            }
        }
    }
}
