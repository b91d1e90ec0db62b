/*
 * Wraps three invite endpoints of ApiClient, each run inside ApiCall.call. Each one turns the JSON
 * reply into a model: the result of binding a code, a summary with a sized preview, and a page of
 * invitees.
 */
package app.ads

import app.model.InviteBindResult
import app.model.InviteMe
import app.model.InviteeDetail
import app.model.Page
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

class InviteApi(private val api: ApiClient) {
    suspend fun bindInvite(code: String): LoadResult<InviteBindResult> = ApiCall.call {
        // The reply is cast with as?, so a body that is not a JSONObject reaches
        // InviteBindResult.parse as null instead of throwing a cast error.
        InviteBindResult.parse(api.postJson("/app/invite/bind", JSONObject().put("code", code)) as? JSONObject)
    }

    suspend fun getInviteSummary(previewSize: Int = 20): LoadResult<InviteMe> = ApiCall.call {
        InviteMe.parseInviteMe(api.getJsonObject("/app/invite/me", mapOf("preview_size" to previewSize.toString())))
    }

    suspend fun listInvitees(page: Int = 1, pageSize: Int = 20): LoadResult<Page<InviteeDetail>> = ApiCall.call {
        // Page numbers and sizes are sent as strings, and Page.fromJson parses each invitee with
        // localNameFallback set.
        Page.fromJson(api.getJsonObject("/app/invite/invitees", mapOf("page" to page.toString(), "page_size" to pageSize.toString()))) { InviteeDetail.fromJson(it, parseStages = true) }
    }
}
