/*
 * Calls the feedback endpoints to fetch categories, submit and list tickets, read one ticket,
 * reply to it and upload screenshots. Each method builds a JSON body or query map, sends it
 * through ApiClient inside call and turns the reply into a model. uploadFeedbackImage returns a
 * url for the images list that submitFeedback and replyFeedback send.
 */
package app.ads

import app.model.FeedbackCategory
import app.model.FeedbackTicket
import app.model.FeedbackTicketDetail
import app.model.JsonFields
import app.model.Page
import app.net.ApiClient
import app.net.ApiException
import app.net.ApiCall.call
import app.startup.LoadResult
import org.json.JSONArray
import org.json.JSONObject

class FeedbackClient(private val api: ApiClient) {
    suspend fun fetchCategories(): LoadResult<List<FeedbackCategory>> = call {
        val obj = api.getJsonObject("/app/feedback/categories")
        // A missing reply or a missing items array gives an empty list, and entries that are not
        // JSON objects are skipped.
        val items = obj?.optJSONArray("items") ?: JSONArray()
        buildList {
            for (i in 0 until items.length()) {
                items.opt(i)?.let { (it as? JSONObject)?.let(FeedbackCategory::fromJson) }?.let(this::add)
            }
        }
    }

    suspend fun submitFeedback(categoryCode: String, content: String, images: List<String>): LoadResult<FeedbackTicketDetail> = call {
        val body = JSONObject()
            .put("category_code", categoryCode)
            .put("content", content)
            .put("images", JSONArray(images))
        FeedbackTicketDetail.fromJson(api.postJson("/app/feedback", body))
    }

    suspend fun listFeedbacks(status: String? = null, page: Int = 1, pageSize: Int = 20): LoadResult<Page<FeedbackTicket>> = call {
        // Paging values are sent as strings, so page 2 with size 20 becomes "2" and "20".
        val params = mapOf("status" to status, "page" to page.toString(), "page_size" to pageSize.toString())
        Page.parse(api.getJsonObject("/app/feedback", params)) {
            FeedbackTicket.fromJson(it)
        }
    }

    suspend fun fetchFeedbackDetail(id: String): LoadResult<FeedbackTicketDetail> = call {
        FeedbackTicketDetail.fromJson(api.getJsonObject("/app/feedback/$id"))
    }

    suspend fun replyFeedback(ticketId: String, content: String, images: List<String>): LoadResult<FeedbackTicketDetail> = call {
        val body = JSONObject()
            .put("body", content)
            .put("images", JSONArray(images))
        FeedbackTicketDetail.fromJson(api.postJson("/app/feedback/$ticketId/messages", body))
    }

    /**
     * 上传反馈截图：base64 → 返回可填入 images 的 url。
     * POST /app/feedback/images
     */
    suspend fun uploadFeedbackImage(bytes: ByteArray): LoadResult<String> = call {
        val body = JSONObject().put(
            "data", java.util.Base64.getEncoder().encodeToString(bytes),
        )
        val obj = api.postJson("/app/feedback/images", body)
        val url = JsonFields.optNonBlankString(obj, "url")
        // A missing or blank url raises an ApiException with code -2 instead of returning an empty
        // string.
        if (url.isNullOrBlank()) {
            throw ApiException(-2, "截图上传结果异常，请重试")
        }
        url
    }
}
