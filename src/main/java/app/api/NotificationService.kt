package app.api

import app.model.ActivityPage
import app.model.CategoryItem
import app.model.ContentMessage
import app.model.MessageDetail
import app.network.AdApi
import app.network.apiCall
import org.json.JSONObject

class NotificationService(private val api: AdApi) {
    suspend fun listNotifications(
        page: Int = 1,
        pageSize: Int = 20,
        categoryCode: String? = null,
    ): ActivityPage {
        return apiCall {
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
            // A null category includes both sources; "personal" includes only notifications; any
            // other code includes only messages filtered by that code.
            val includePersonal = categoryCode == null || categoryCode == "personal"
            val includeManaged = categoryCode != "personal"
            // A source outside the selected category is still queried with a one-item page so its total and categories are known.
            val personal = ActivityPage.PARSER.parse(
                api.getWithParams("/app/notifications", if (includePersonal) params else mapOf("page" to "1", "page_size" to "1")),
                ::parseNotification,
            )
            val managed = ActivityPage.PARSER.parse(
                api.getWithParams("/app/messages", if (includeManaged) params + ("category_code" to categoryCode) else mapOf("page" to "1", "page_size" to "1")),
                ::parseMessage,
            )
            // Each included source fetches its own page, so with pageSize 20 one merged page can
            // hold up to 40 items.
            ActivityPage(
                items = (if (includePersonal) personal.items else emptyList()) + (if (includeManaged) managed.items else emptyList()),
                total = (if (includePersonal) personal.total else 0) + (if (includeManaged) managed.total else 0),
                page = page,
                pageSize = pageSize,
                maxId = maxOf(if (includePersonal) personal.maxId else 0, if (includeManaged) managed.maxId else 0),
                categories = (if (personal.total > 0) listOf(CategoryItem("personal", "个人通知")) else emptyList()) + managed.categories,
            )
        }
    }

    suspend fun getUnreadCount(): Int {
        return apiCall {
            val json = api.get("/app/notifications/unread")
            // A null body or a missing count both yield 0.
            json?.optInt("count") ?: 0
        }
    }

    suspend fun fetchMessage(id: String): MessageDetail? {
        return apiCall {
            // Personal notifications carry an "n-" id prefix and are marked read when opened.
            if (!id.startsWith("n-")) {
                val json = api.get("/app/messages/$id")
                return@apiCall MessageDetail.PARSER.parse(json)
            }
            val realId = id.removePrefix("n-")
            val json = api.get("/app/notifications/$realId")
            // The notification is marked read only after it has been fetched.
            api.post("/app/notifications/$realId/read")
            // Notifications have no published_at, so created_at fills it for the detail parser.
            MessageDetail.PARSER.parse(json?.put("published_at", json.optString("created_at")))
        }
    }

    /**
     * The "n-" prefix lets fetchMessage route these ids back to the notifications endpoint.
     */
    private fun parseNotification(json: JSONObject) = ContentMessage("n-${json.getString("id")}", "personal", "个人通知", json.getString("title"), if (json.isNull("read_at")) "未读" else "已读", false, json.optString("created_at"))
    private fun parseMessage(json: JSONObject) = ContentMessage.PARSER.parse(json)
}
