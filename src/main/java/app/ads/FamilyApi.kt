/*
 * Wraps the family endpoints of ApiClient: each method builds a path, plus query parameters or a
 * JSON body, runs the request inside ApiCall.call and turns the reply into a model. Most methods
 * parse a null reply as an empty JSONObject. Dissolve and extract are different: they parse the
 * raw reply as it is, then check its status and throw ApiException(-1) when the result is
 * incomplete. The caller supplies the idempotency keys, which are sent as headers. The only state
 * the methods share is the client.
 */
package app.ads

import android.net.Uri
import app.model.Deferred
import app.model.FamilyFundRow
import app.model.FamilyMe
import app.model.FamilyMemberDetail
import app.model.FamilyMemberRow
import app.model.FamilyPeek
import app.model.Page
import app.net.ApiCall
import app.net.ApiClient
import app.net.ApiException
import app.startup.LoadResult
import org.json.JSONObject

/**
 * 家庭（Family）接口封装。
 *
 * 所有请求经 [ApiClient] 发出，由 [ApiCall.call] 包装；
 * 解散/提取结果不完整时抛 [ApiException]。
 */
class FamilyApi(private val api: ApiClient) {

    /** `/app/family/me` 查询当前家庭；响应为空时按空对象解析。 */
    suspend fun getMyFamily(): LoadResult<FamilyMe> =
        ApiCall.call {
            val raw = api.getJsonObject("/app/family/me")
            // A null reply is parsed from an empty JSONObject, so this never hands null to the
            // parser.
            FamilyMe.fromJson(raw ?: JSONObject())
        }

    /** `/app/family/peek` 按家庭号查看家庭。 */
    suspend fun peekFamily(familyNo: String): LoadResult<FamilyPeek> =
        ApiCall.call {
            val raw = api.getJsonObject("/app/family/peek", mapOf("family_no" to familyNo))
            // The family number goes in the query string as family_no, not in a body.
            FamilyPeek.fromJson(raw ?: JSONObject())
        }

    /** `/app/family/create` 建家庭；不带 Idempotency-Key。 */
    suspend fun createFamily(name: String): LoadResult<FamilyMe> =
        ApiCall.call {
            val raw = api.post("/app/family/create", org.json.JSONObject().put("name", name))
            FamilyMe.fromJson(raw ?: JSONObject())
        }

    /** `/app/family/join` 加入家庭。 */
    suspend fun joinFamily(familyNo: String): LoadResult<FamilyMe> =
        ApiCall.call {
            val raw = api.post("/app/family/join", org.json.JSONObject().put("family_no", familyNo))
            FamilyMe.fromJson(raw ?: JSONObject())
        }

    /** `/app/family/leave` 退出家庭。 */
    suspend fun leaveFamily(): LoadResult<FamilyMe> =
        ApiCall.call {
            val raw = api.post("/app/family/leave", org.json.JSONObject())
            FamilyMe.fromJson(raw ?: JSONObject())
        }

    /** `/app/family/dissolve` 解散家庭。
     *  `Idempotency-Key` 由调用方传入；返回的 `status` 必须为 `dissolved`，
     *  否则抛 [ApiException]。 */
    suspend fun dissolveFamily(familyNo: String, idempotencyKey: String): LoadResult<Deferred> =
        ApiCall.call {
            // The third argument is a header map, so the caller's Idempotency-Key goes out as a
            // request header.
            val raw = api.postJson("/app/family/dissolve", org.json.JSONObject().put("family_no", familyNo),
                mapOf("Idempotency-Key" to idempotencyKey))
            // Unlike the read methods, raw is passed on here even when it is null.
            val d = Deferred.fromJson(raw)
            // Only the exact status "dissolved" is accepted; any other value, such as "pending",
            // throws, even if the server may have acted.
            if (d.status != "dissolved")
                throw ApiException(-1, "家庭解散结果不完整，请确认原请求结果")
            d
        }

    /** `/app/family/extract` 提取家庭资金。`Idempotency-Key` 由调用方传入。
     *  `status` 必须为 `extracted/skipped/held` 之一，响应须含数值 `amount` 且 `amount>=0`，
     *  否则抛 [ApiException]。 */
    suspend fun extractFunds(amount: Int, idempotencyKey: String): LoadResult<Deferred> =
        ApiCall.call {
            val raw = api.postJson("/app/family/extract",
                org.json.JSONObject().put("amount", amount),
                mapOf("Idempotency-Key" to idempotencyKey))
            val d = Deferred.fromJson(raw)
            // The check reads the raw JSON, not the parsed model. {"status":"held","amount":"5"}
            // throws because amount is a string, while {"status":"skipped","amount":0} passes.
            if (d.status !in setOf("extracted", "skipped", "held") || raw?.opt("amount") !is Number || d.amount < 0) {
                throw ApiException(-1, "家庭提取结果不完整，请确认原请求结果")
            }
            d
        }

    /** `/app/family/members` 成员列表（分页）。 */
    suspend fun getMembers(page: Int, pageSize: Int): LoadResult<Page<FamilyMemberRow>> =
        ApiCall.call {
            // Both numbers are sent as strings; page 2 with size 20 gives page=2 and page_size=20.
            val raw = api.getJsonObject("/app/family/members", mapOf("page" to page.toString(), "page_size" to pageSize.toString()))
            // Page.parse applies this lambda to each row.
            Page.fromJson(raw) { FamilyMemberRow.parse(it) }
        }

    /** `/app/family/members/{id}` 成员详情（分页）。 */
    suspend fun getMember(id: String, page: Int = 1, pageSize: Int = 20): LoadResult<FamilyMemberDetail> =
        ApiCall.call {
            // Uri.encode keeps the id inside one path segment, so "a/b" is sent as "a%2Fb".
            val raw = api.getJsonObject("/app/family/members/" + Uri.encode(id),
                mapOf("page" to page.toString(), "page_size" to pageSize.toString()))
            FamilyMemberDetail.parse(raw ?: JSONObject())
        }

    /** `/app/family/funds` 家庭资金流水（分页）。 */
    suspend fun getFunds(page: Int, pageSize: Int): LoadResult<Page<FamilyFundRow>> =
        ApiCall.call {
            val raw = api.getJsonObject("/app/family/funds", mapOf("page" to page.toString(), "page_size" to pageSize.toString()))
            Page.fromJson(raw) { FamilyFundRow.fromJson(it) }
        }
}
