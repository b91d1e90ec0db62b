package app.api

import app.network.AdApi
import app.network.apiCall
import org.json.JSONObject

class ShareLinkService(
    private val api: AdApi,
) {
    suspend fun fetchShareLink(kind: String, id: String): PublicShareLink {
        return apiCall {
            // A null response throws NullPointerException. A missing title or url throws
            // JSONException, while a missing description becomes empty.
            val json = api.post("/app/share/link", JSONObject().put("kind", kind).put("id", id))!!
            PublicShareLink(
                title = json.getString("title"),
                url = json.getString("url"),
                description = json.optString("description"),
            )
        }
    }
}
