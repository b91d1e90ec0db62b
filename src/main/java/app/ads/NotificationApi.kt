/*
 * Builds the notification inbox from two endpoints, personal notifications and CMS messages, and
 * merges them into one Page with summed totals and combined filter options. It also reads the
 * unread count and loads a message's detail. Listing gives personal items an "n-" id prefix, and
 * markRead depends on that prefix to route back to the notification endpoints, so the two must
 * change together.
 */
package app.ads

import app.model.ContentMessage
import app.model.ContentMessageDetail
import app.model.CouponCategory
import app.model.Page
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

class NotificationApi(private val api: ApiClient) {
    // Merges personal notifications with CMS messages. A source left out by the filter is still
    // queried with a one-item page so that its totals and filter options stay known.
    suspend fun listNotifications(
        page: Int = 1,
        pageSize: Int = 20,
        source: String? = null,
    ): LoadResult<Page<ContentMessage>> =
        ApiCall.call {
            // A null source includes both sources and "personal" includes only personal. Any other
            // value includes only CMS, filtered by that category code.
            val includePersonal = source == null || source == "personal"
            val includeCms = source != "personal"
            val pageParams = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
            val personalParams = if (includePersonal) pageParams else mapOf("page" to "1", "page_size" to "1")
            val personal = Page.fromJson(api.getJsonObject("/app/notifications", personalParams)) { it.toNotificationItem() }
            // When source is null, category_code is still added, with a null value.
            val cmsParams = if (includeCms) pageParams + ("category_code" to source) else mapOf("page" to "1", "page_size" to "1")
            val cms = Page.fromJson(api.getJsonObject("/app/messages", cmsParams)) { it.parseNotificationItem() }
            // Example: with source null, personal has total 5 over 1 page and CMS has total 30
            // over 2 pages. That gives total 35 and totalPages 2. Items are concatenated, so a
            // merged page can hold up to twice pageSize.
            Page(
                items = (if (includePersonal) personal.items else emptyList()) + (if (includeCms) cms.items else emptyList()),
                total = (if (includePersonal) personal.total else 0) + (if (includeCms) cms.total else 0),
                page = page,
                pageSize = pageSize,
                totalPages = maxOf(if (includePersonal) personal.totalPages else 0, if (includeCms) cms.totalPages else 0),
                filters = buildList {
                    // personal.total is read even when personal is excluded, which is why the
                    // one-item query still runs. The personal option is offered only when at least
                    // one exists, and it comes ahead of the CMS filters.
                    if (personal.total > 0) add(CouponCategory("personal", "个人通知"))
                    addAll(cms.filters)
                },
            )
        }

    suspend fun getUnreadCount(): LoadResult<Int> = ApiCall.call {
        // Gives 0 when getJsonObject returns null, and optInt also gives 0 when count is missing.
        api.getJsonObject("/app/notifications/unread")?.optInt("count") ?: 0
    }

    // Ids with the "n-" prefix are personal notifications: their detail is loaded and then marked read.
    suspend fun markRead(id: String): LoadResult<ContentMessageDetail> = ApiCall.call {
        if (!id.startsWith("n-")) return@call ContentMessageDetail.parse(api.getJsonObject("/app/messages/$id"))
        val targetId = id.removePrefix("n-")
        val detail = api.getJsonObject("/app/notifications/$targetId")
        // The detail is fetched before the read POST. published_at is then copied from created_at,
        // or set to an empty string if created_at is absent.
        api.postJson("/app/notifications/$targetId/read", JSONObject())
        ContentMessageDetail.parse(detail?.apply { put("published_at", optString("created_at")) })
    }

    /**
     * isNull is true for a null or absent read_at, so the summary says unread. getString throws if
     * id or title is missing.
     */
    private fun JSONObject.toNotificationItem(): ContentMessage =
        ContentMessage(
            id = "n-${getString("id")}",
            categoryCode = "personal",
            categoryName = "个人通知",
            title = getString("title"),
            summary = if (isNull("read_at")) "未读" else "已读",
            pinned = false,
            publishedAt = optString("created_at"),
        )

    private fun JSONObject.parseNotificationItem(): ContentMessage =
        ContentMessage.fromJson(this)
}
