/*
 * Wraps the channel programme endpoints of AdApi in suspend functions, each run inside apiCall,
 * which turn JSON replies into model objects. Reads parse a single object, flatten a tree of
 * leaders, or unpack a paged envelope through ActivityPage.PARSER. Writes send ChannelRates as
 * JSON and return Unit. The only state is the api passed in.
 */
package app.api

import app.model.ActivityPage
import app.model.ChannelCommission
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelMyChannel
import app.model.ChannelRates
import app.util.JsonFields
import app.network.AdApi
import app.network.apiCall
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Channel programme
// ---------------------------------------------------------------------------

class ChannelRepository(private val api: AdApi) {

    suspend fun getMyChannel(): ChannelMyChannel = apiCall {
        ChannelMyChannel.PARSER.parse(api.getJson("/app/channel/me") as JSONObject)
    }

    /**
     * The tree reply is treated as a list of objects, and the "leaders" array of each is flattened
     * into one list in reply order.
     */
    suspend fun getLeaderTree(): List<ChannelLeader> = apiCall {
        (api.get("/app/channel/tree") as Iterable<JSONObject>).flatMap {
            (JsonFields.objectList(it, "leaders") as Iterable<JSONObject>).map { leader -> ChannelLeader.parse(leader) }
        }
    }

    suspend fun getMembers(page: Int, leaderId: String?, query: String?): List<ChannelMember> = apiCall {
        val params = mapOf(
            "page" to page.toString(),
            "leader_id" to leaderId,
            "q" to query?.takeIf { it.isNotBlank() },
        )
        val env = api.getWithParams("/app/channel/members", params)
        ActivityPage.PARSER.parse(env as JSONObject, ChannelMember.PARSER::from)
    }

    suspend fun addLeader(userId: String, rates: ChannelRates) = apiCall {
        // JSONObject.put returns the same object, so user_id is added to the rates body before it
        // is sent.
        api.post("/app/channel/leaders", rates.json().put("user_id", userId))
        // Makes the result Unit whatever post returns.
        Unit
    }

    suspend fun updateLeaderRates(leaderId: String, rates: ChannelRates) = apiCall {
        api.put("/app/channel/leaders/$leaderId/rates", rates.json())
        Unit
    }

    suspend fun getCommissions(page: Int): List<ChannelCommission> = apiCall {
        val env = api.getWithParams("/app/channel/commissions", mapOf("page" to page.toString()))
        ActivityPage.PARSER.parse(env as JSONObject, ChannelCommission.PARSER::from)
    }
}
