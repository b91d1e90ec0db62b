/*
 * Reads the welfare summary and reservations and creates or reads welfare claims, each through one
 * AdApi call inside ApiCalls.call with the result parsed into a model.
 */
package app.api

import app.model.WelfareClaim
import app.model.WelfareReservation
import app.model.WelfareSummary
import app.net.AdApi
import app.net.ApiCalls
import org.json.JSONObject

/** 福利相关接口。 */
class WelfareApi(private val api: AdApi) {

    /**
     * requireNotNull throws IllegalArgumentException if getJson yields null.
     */
    suspend fun getWelfare(): WelfareSummary = ApiCalls.call { WelfareSummary.PARSER.parse(requireNotNull(api.getJson("/app/welfare"))) }

    /**
     * The hard cast throws ClassCastException when getAny returns anything but a JSONObject.
     */
    suspend fun getReservations(): WelfareReservation = ApiCalls.call { WelfareReservation.PARSER.parse(api.getAny("/app/welfare/reservations") as JSONObject) }

    /** 领取福利。 */
    suspend fun claimWelfare(kind: String, targetId: String): WelfareClaim = ApiCalls.call {
        val req = JSONObject().put("kind", kind).put("target_id", targetId)
        WelfareClaim.fromJson(requireNotNull(api.postJson("/app/welfare/claims", req)))
    }

    /** 读取一条福利领取记录。 */
    suspend fun getClaim(claimId: String): WelfareClaim = ApiCalls.call {
        WelfareClaim.fromJson(requireNotNull(api.getJson("/app/welfare/claims/$claimId")))
    }
}
