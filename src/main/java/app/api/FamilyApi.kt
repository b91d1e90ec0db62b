/*
 * Wraps the customer family endpoints of AdApi as suspend calls, each run inside apiCall and
 * decoded by the matching model's fromJson. Reads and membership changes fall back to an empty
 * JSONObject when the reply isn't an object. Extract and dissolve instead send a caller-supplied
 * Idempotency-Key header and throw on replies they cannot confirm.
 */
package app.api

import android.net.Uri
import app.model.ActivityPage
import app.model.FamilyExtractResult
import app.model.FamilyMe
import app.model.FamilyMemberDetail
import app.model.FamilyMemberRow
import app.model.FamilyPeek
import app.model.FundsItem
import app.network.AdApi
import app.network.AdApiException
import app.network.apiCall
import org.json.JSONObject

/**
 * customer family contract:
 * - GET /app/family/me
 * - GET /app/family/peek
 * - GET /app/family/funds
 * - GET /app/family/members
 * - POST /app/family/create
 * - POST /app/family/join
 * - POST /app/family/leave
 * - POST /app/family/extract, Idempotency-Key required
 * - POST /app/family/dissolve, Idempotency-Key required
 */
internal class FamilyApi(private val api: AdApi) {
    suspend fun getMyFamily(): FamilyMe = apiCall {
        // A missing or non-object reply becomes an empty JSONObject, so FamilyMe.fromJson always
        // gets a non-null argument; peek, create, join, leave and the per-family member list use
        // the same fallback.
        val json = api.get("/app/family/me") as? JSONObject ?: JSONObject()
        FamilyMe.fromJson(json)
    }

    suspend fun peekFamily(familyNo: String): FamilyPeek = apiCall {
        val json = api.get(
            "/app/family/peek",
            mapOf("family_no" to familyNo),
        ) as? JSONObject ?: JSONObject()
        FamilyPeek.fromJson(json)
    }

    suspend fun createFamily(name: String): FamilyMe = apiCall {
        val body = JSONObject().put("name", name)
        val json = api.post("/app/family/create", body) as? JSONObject ?: JSONObject()
        FamilyMe.fromJson(json)
    }

    suspend fun joinFamily(familyNo: String): FamilyMe = apiCall {
        val body = JSONObject().put("family_no", familyNo)
        val json = api.post("/app/family/join", body) as? JSONObject ?: JSONObject()
        FamilyMe.fromJson(json)
    }

    suspend fun leaveFamily(): FamilyMe = apiCall {
        val json = api.post("/app/family/leave", JSONObject()) as? JSONObject ?: JSONObject()
        FamilyMe.fromJson(json)
    }

    suspend fun extractFunds(amount: Int, idempotencyKey: String): FamilyExtractResult = apiCall {
        val body = JSONObject().put("amount", amount)
        val json = api.post(
            "/app/family/extract",
            body,
            mapOf("Idempotency-Key" to idempotencyKey),
        ) as? JSONObject
        val result = FamilyExtractResult.fromJson(json)
        val statusKnown = result.status in setOf("extracted", "skipped", "held")
        // Amount is checked on the raw json, not on result, so a reply whose amount is missing or
        // sent as a string fails even if fromJson defaults it; for example {status: held, amount:
        // "5"} throws, and so does a null reply.
        if (!statusKnown || json?.opt("amount") !is Number || result.amount < 0) {
            throw AdApiException(-1, "家庭提取结果不完整，请确认原请求结果")
        }
        result
    }

    suspend fun dissolveFamily(familyNo: String, idempotencyKey: String): FamilyExtractResult = apiCall {
        val body = JSONObject().put("family_no", familyNo)
        val json = api.post(
            "/app/family/dissolve",
            body,
            mapOf("Idempotency-Key" to idempotencyKey),
        ) as? JSONObject
        val result = FamilyExtractResult.fromJson(json)
        // Only a dissolved status is accepted; any other status, including whatever fromJson
        // yields for a null or non-object reply, throws AdApiException with code -1.
        if (result.status != "dissolved") {
            throw AdApiException(-1, "家庭解散结果不完整，请确认原请求结果")
        }
        result
    }

    suspend fun getFunds(page: Int, pageSize: Int): ActivityPage<FundsItem> = apiCall {
        val json = api.get(
            "/app/family/funds",
            mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
        ) as? JSONObject
        // Unlike the single-object calls, a non-object reply reaches ActivityPage.parse as null
        // rather than as an empty object.
        ActivityPage.parse(json) { FundsItem.fromJson(it) }
    }

    suspend fun listMembers(page: Int, pageSize: Int): ActivityPage<FamilyMemberRow> = apiCall {
        val json = api.get(
            "/app/family/members",
            mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
        ) as? JSONObject
        ActivityPage.parse(json) { FamilyMemberRow.fromJson(it) }
    }

    suspend fun getFamilyMembers(familyNo: String, page: Int = 1, pageSize: Int = 20): FamilyMemberDetail = apiCall {
        // Uri.encode percent-encodes familyNo so it stays a single path segment; for example a/b
        // is sent as a%2Fb.
        val json = api.get(
            "/app/family/members/${Uri.encode(familyNo)}",
            mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
        ) as? JSONObject ?: JSONObject()
        FamilyMemberDetail.fromJson(json)
    }
}
