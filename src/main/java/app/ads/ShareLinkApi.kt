/*
 * Requests a share link for a kind and id. The hard cast throws on a non-object reply, and the
 * description defaults to empty.
 */
package app.ads

import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult
import org.json.JSONObject

class ShareLinkApi(private val api: ApiClient) {
    suspend fun fetchShareLink(kind: String, id: String): LoadResult<PublicShareLink> = ApiCall.call {
        val obj = api.postJson("/app/share/link", JSONObject().put("kind", kind).put("id", id)) as JSONObject
        PublicShareLink(obj.getString("title"), obj.getString("url"), obj.optString("description"))
    }
}
