/*
 * Wraps the feedback-ticket endpoints: categories, submitting and listing tickets, reading a
 * ticket, replying and uploading screenshots. Each method builds a JSON body or query, sends it
 * through the shared AdApi inside ApiCalls.call, and converts the response with a model parser.
 * uploadImage returns a url string, the same type as the images lists that submitFeedback and
 * replyFeedback send.
 */
package app.api

import app.model.ActivityPage
import app.model.FeedbackCategory
import app.model.FeedbackTicket
import app.model.FeedbackTicketDetail
import app.model.JsonFields
import app.net.AdApi
import app.net.AdApiException
import app.net.ApiCalls
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/** 反馈相关接口。 */
class FeedbackApi(private val api: AdApi) {

    suspend fun getCategories(): List<FeedbackCategory> = ApiCalls.call {
        // A null response is replaced by an empty object, so missing data yields an empty list
        // instead of failing.
        val o = api.getJson("/app/feedback/categories") ?: JSONObject()
        // Entries that are not JSON objects are dropped, e.g. [{…}, "x", {…}] gives two
        // categories.
        val items = o.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).mapNotNull { (items.opt(it) as? JSONObject)?.let(FeedbackCategory::parse) }
    }

    /** 提交反馈，返回工单详情。 */
    suspend fun submitFeedback(
        categoryCode: String,
        content: String,
        images: List<String>,
    ): FeedbackTicketDetail = ApiCalls.call {
        val req = JSONObject()
            .put("category_code", categoryCode)
            .put("content", content)
            .put("images", JSONArray(images))
        FeedbackTicketDetail.PARSER.parse(api.postJson("/app/feedback", req))
    }

    suspend fun listFeedbacks(status: String? = null, page: Int = 1, pageSize: Int = 20): ActivityPage<FeedbackTicket> =
        ApiCalls.call {
            // status stays null when no filter is given; page and page_size go out as decimal
            // strings, e.g. page 2 becomes "2".
            val query = mapOf("status" to status, "page" to page.toString(), "page_size" to pageSize.toString())
            api.getJson("/app/feedback", query).let { page2 ->
                ActivityPage.parse(page2) { FeedbackTicket.parse(it) }
            }
        }

    suspend fun getFeedbackDetail(ticketId: String): FeedbackTicketDetail = ApiCalls.call {
        FeedbackTicketDetail.PARSER.parse(api.getJson("/app/feedback/$ticketId"))
    }

    /** 在工单内追加一条回复，返回工单详情。 */
    suspend fun replyFeedback(ticketId: String, content: String, images: List<String>): FeedbackTicketDetail =
        ApiCalls.call {
            // The reply text is sent under "body", while submitFeedback uses "content".
            val req = JSONObject().put("body", content).put("images", JSONArray(images))
            FeedbackTicketDetail.PARSER.parse(api.postJson("/app/feedback/$ticketId/messages", req))
        }

    /** 上传反馈截图，返回图片 url。 */
    suspend fun uploadImage(bytes: ByteArray): String = ApiCalls.call {
        // The raw bytes are Base64-encoded into the JSON field "data", so every 3 input bytes
        // become 4 characters.
        val req = JSONObject().put("data", Base64.getEncoder().encodeToString(bytes))
        val r = api.postJson("/app/feedback/images", req)
        // A missing, empty or blank url such as "  " is turned into AdApiException with code -2.
        JsonFields.stringOrNull(r, "url")?.takeIf { !it.isNullOrBlank() }
            ?: throw AdApiException(-2, "截图上传结果异常，请重试")
    }
}
