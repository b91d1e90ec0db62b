/*
 * Exposes the invite endpoints of AdApi as apiCall suspend functions that parse replies into
 * invite models. Apply and bind use a safe cast, so a null or non-object reply reaches fromJson as
 * null. The two reads hard-cast, and they fail on such a reply.
 */
package app.api

import app.model.ActivityPage
import app.model.InviteApplyResult
import app.model.InviteBindResult
import app.model.InviteInfo
import app.model.InviteeItem
import app.net.AdApi
import app.net.apiCall
import org.json.JSONObject

class InviteService(private val api: AdApi) {

    suspend fun applyInvite() = apiCall {
        val result = api.post("/app/invite/apply")
        InviteApplyResult.fromJson(result as? JSONObject)
    }

    suspend fun bindInvite(code: String) = apiCall {
        val payload = JSONObject().put("code", code)
        val result = api.sendWithParams("/app/invite/bind", payload)
        InviteBindResult.fromJson(result as? JSONObject)
    }

    suspend fun getInvitees(page: Int, pageSize: Int) = apiCall {
        // Both page and page_size are always sent, because neither parameter has a default.
        val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
        val json = api.getWithParams("/app/invite/invitees", params) as JSONObject
        ActivityPage.parse(json) { InviteeItem.fromJson(it, true) }
    }

    suspend fun getInviteMe(previewSize: Int = 20) = apiCall {
        val params = mapOf("preview_size" to previewSize.toString())
        val json = api.getWithParams("/app/invite/me", params) as JSONObject
        InviteInfo.fromJson(json)
    }
}
