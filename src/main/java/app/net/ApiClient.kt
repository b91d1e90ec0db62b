/*
 * Sends JSON requests to the backend over OkHttp and returns the data field unwrapped from each
 * response envelope. Every public verb goes through sendWithAuthRetry, which records the session
 * token and user hash, calls executeRequest, and on an auth error refreshes credentials once
 * through authRetryHandler before repeating. executeRequest builds the URL, awaits the call on
 * Dispatchers.IO, and rejects the result if the token changed while the call was in flight. Along
 * the way it publishes signals through statusState, maintenanceFlow and the callbacks, which
 * callers assign before issuing requests.
 */
package app.net

import app.config.CurrencyUnit
import app.model.JsonFields
import app.realtime.AdSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ApiClient(
    private val session: AdSession,
    httpClient: OkHttpClient? = null,
) {
    /**
     * An injected client is used as is, so it gets neither SignInterceptor nor these timeouts.
     */
    private val httpClient = httpClient ?: OkHttpClient.Builder()
        .addInterceptor(SignInterceptor(session))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Null means no active maintenance; updateMaintenance is the only writer.
     */
    private val maintenanceState = MutableStateFlow<ServiceMaintenance?>(null)
    val maintenanceFlow: StateFlow<ServiceMaintenance?> = maintenanceState

    /**
     * Holds the last envelope code seen that was 20012 or 20013; nothing here resets it to null.
     */
    val statusState = MutableStateFlow<Int?>(null)
    var forcedLogoutCallback: ((String?) -> Unit)? = null
    var maintenanceCallback: (() -> Unit)? = null
    var incomeReceiptsCallback: ((JSONArray) -> Unit)? = null
    /**
     * Receives the token the failed request used; the request is repeated afterwards with whatever
     * session.token.orEmpty() then returns.
     */
    var authRetryHandler: (suspend (String) -> Unit)? = null

    suspend fun get(path: String, query: Map<String, String?> = emptyMap()): Any? {
        return sendWithAuthRetry("GET", path, query, null, emptyMap())
    }

    suspend fun getJsonObject(path: String, query: Map<String, String?> = emptyMap()): JSONObject? {
        return get(path, query) as? JSONObject
    }

    suspend fun postWithBody(
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): Any? {
        return sendWithAuthRetry("POST", path, emptyMap(), body, headers)
    }

    /**
     * Sends an empty JSON object rather than no body.
     */
    suspend fun post(path: String, headers: Map<String, String> = emptyMap()): Any? {
        return sendWithAuthRetry("POST", path, emptyMap(), JSONObject(), headers)
    }

    /** The task client's names: an object with its query, a posted body's object, a posted nothing, a list. */
    suspend fun getWithParams(path: String, query: Map<String, String?>): JSONObject? = getJsonObject(path, query)

    suspend fun post(path: String, body: JSONObject): JSONObject? = postWithBody(path, body) as? JSONObject

    suspend fun postEmpty(path: String): Any? = post(path)

    suspend fun list(path: String): JSONArray? = get(path) as? JSONArray

    suspend fun getJsonArray(path: String): List<JSONObject> = JsonFields.toJsonObjectList(list(path))

    suspend fun put(path: String, body: JSONObject?): Any? {
        return sendWithAuthRetry("PUT", path, emptyMap(), body, emptyMap())
    }

    suspend fun patch(path: String, body: JSONObject?): Any? {
        return sendWithAuthRetry("PATCH", path, emptyMap(), body, emptyMap())
    }

    suspend fun delete(path: String): Any? {
        return sendWithAuthRetry("DELETE", path, emptyMap(), null, emptyMap())
    }

    suspend fun fetchIncomeReceipts(
        path: String,
        query: Map<String, String?> = emptyMap(),
    ) = JsonFields.toJsonObjectList(get(path, query) as? JSONArray)

    suspend fun postJson(
        path: String,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Long = 0L,
    ): JSONObject? {
        // A timeoutMs of 0 keeps the client's own timeouts; a positive value sets a whole-call
        // timeout on top of them.
        return sendWithAuthRetry("POST", path, emptyMap(), body, headers, timeoutMs) as? JSONObject
    }

    private suspend fun sendWithAuthRetry(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: JSONObject?,
        extraHeaders: Map<String, String>,
        timeoutMs: Long = 0L,
    ): Any? {
        // The snapshot taken before sending lets later checks tell whether the account switched or
        // the token rotated during the call.
        val requestToken = session.token.orEmpty()
        val requestUserHash = session.getUserHash()
        return try {
            executeRequest(method, path, query, body, extraHeaders, requestToken, timeoutMs)
        } catch (error: ApiException) {
            // Because && binds tighter than ||, this means the user hash changed, or the token
            // changed on an error that is not auth-required; an auth error after a token change
            // still falls through to the retry path.
            if (session.getUserHash() != requestUserHash || session.token.orEmpty() != requestToken && !error.authRequired()) {
                throw ApiException(-4, "账户状态已更新，请重试")
            }
            // For these two codes the forced-logout callback fires and the original error still
            // propagates, with no retry.
            if (error.code == 20010 || error.code == 20006) {
                forcedLogoutCallback?.invoke(error.message)
                throw error
            }
            // Paths under /app/auth/ are never retried, so a failing refresh request cannot
            // trigger another refresh.
            if (!error.authRequired() || path.startsWith("/app/auth/") || authRetryHandler == null) {
                throw error
            }
            // Refresh the credentials once, then repeat the request with the new token.
            try {
                authRetryHandler?.invoke(requestToken)
            } catch (retryError: ApiException) {
                if (retryError.code == 20010 || retryError.code == 20006) {
                    forcedLogoutCallback?.invoke(retryError.message)
                }
                throw retryError
            }
            // A refresh that switched users aborts instead of replaying the action under another
            // account; the single repeat below propagates its own failures.
            if (session.getUserHash() != requestUserHash) {
                throw ApiException(-4, "账户状态已更新，请重新确认操作")
            }
            executeRequest(method, path, query, body, extraHeaders, session.token.orEmpty(), timeoutMs)
        }
    }

    private suspend fun executeRequest(
        method: String,
        path: String,
        query: Map<String, String?>,
        body: JSONObject?,
        extraHeaders: Map<String, String>,
        requestToken: String,
        timeoutMs: Long,
    ): Any? {
        return withContext(Dispatchers.IO) {
            val initialUserHash = session.getUserHash()
            // Catches a token rotated between the caller's snapshot and the start of this block.
            if (session.token.orEmpty() != requestToken) {
                throw ApiException(-4, "账户状态已更新，请重试")
            }
            val requestBuilder = Request.Builder()
                .url(buildUrl(path, query))
                .tag(AppContainer::class.java, AppContainer(requestToken))
            extraHeaders.forEach { (name, value) ->
                requestBuilder.header(name, value)
            }
            // Any method other than GET, PUT, PATCH or DELETE is sent as POST, and a null body
            // becomes {}.
            when (method) {
                "GET" -> requestBuilder.get()
                "PUT" -> requestBuilder.put(jsonRequestBody((body ?: JSONObject()).toString()))
                "PATCH" -> requestBuilder.patch(jsonRequestBody((body ?: JSONObject()).toString()))
                "DELETE" -> requestBuilder.delete()
                else -> requestBuilder.post(jsonRequestBody((body ?: JSONObject()).toString()))
            }
            val call = httpClient.newCall(requestBuilder.build())
            if (timeoutMs > 0) {
                call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
            }
            val (responseCode, responseBody) = call.awaitResponse()
            // The response is discarded if the token changed during the call.
            if (session.token.orEmpty() != requestToken) {
                throw ApiException(-4, "账户状态已更新，请重试")
            }
            // Status 500 and above fails before parsing; lower statuses, including 4xx, go to
            // ResponseEnvelope.from together with the code.
            if (responseCode >= 500) {
                throw ApiException(-2, "服务暂时不可用", responseCode)
            }
            val envelope = ResponseEnvelope.from(responseBody, responseCode)
            if (envelope.code() == 20012 || envelope.code() == 20013) {
                statusState.value = envelope.code()
            }
            if (envelope.code() == 80001) {
                maintenanceCallback?.invoke()
            }
            if (envelope.code() == 80002) {
                // For code 80002 the maintenance object is read from the envelope payload under
                // service_maintenance.
                val payload = envelope.payload()
                updateMaintenance((payload as? JSONObject)?.optJSONObject("service_maintenance"))
            }
            val envelopeData = envelope.data()
            // These two endpoints also refresh maintenanceFlow from their response data.
            if (path == "/app/service/status") {
                updateMaintenance(envelopeData as? JSONObject)
            }
            if (path == "/app/config/client") {
                updateMaintenance((envelopeData as? JSONObject)?.optJSONObject("service_maintenance"))
            }
            // Receipts are forwarded only if neither token nor user changed, so they never reach a
            // different account.
            if (session.token.orEmpty() == requestToken && session.getUserHash() == initialUserHash) {
                JSONObject(responseBody).optJSONArray("income_receipts")?.let { arr ->
                    incomeReceiptsCallback?.invoke(arr)
                }
            }
            envelopeData
        }.also {
            // Checked again after the IO block returns, since the token can change during the
            // switch back to the caller's context.
            if (session.token.orEmpty() != requestToken) {
                throw ApiException(-4, "账户状态已更新，请重试")
            }
        }
    }

    private fun buildUrl(path: String, query: Map<String, String?>): String {
        // The path is appended as is to CurrencyUnit.baseUrl(); a result OkHttp cannot parse
        // raises code -1.
        val httpUrl = (CurrencyUnit.baseUrl() + path).toHttpUrlOrNull()
            ?: throw ApiException(-1, "接口地址非法")
        val builder = httpUrl.newBuilder()
        // Null or blank values are dropped, e.g. {page=2, q=""} yields only ?page=2.
        query.forEach { (name, value) ->
            if (!value.isNullOrBlank()) {
                builder.addQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    /**
     * A null argument leaves the state unchanged, while an object with enabled false clears it.
     */
    fun updateMaintenance(data: JSONObject?) {
        if (data == null) {
            return
        }
        val maintenance = if (data.optBoolean("enabled")) {
            ServiceMaintenance(data.optString("title"), data.optString("message"))
        } else {
            null
        }
        maintenanceState.value = maintenance
    }

    /**
     * Bridges OkHttp's enqueue to a coroutine that returns the status code and body text, empty
     * when the response has no body.
     */
    private suspend fun Call.awaitResponse(): Pair<Int, String> {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // Cancelling the coroutine cancels the HTTP call.
                cancel()
            }
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network failures become code -1 carrying the IOException message.
                    continuation.resumeWithException(ApiException(-1, e.message ?: "网络请求失败"))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        // use closes the response even if reading the body throws; the early
                        // return keeps the continuation from being resumed twice.
                        response.use {
                            it.code to it.body?.string().orEmpty()
                        }
                    } catch (exception: Exception) {
                        continuation.resumeWithException(ApiException(-1, exception.message ?: "网络请求失败"))
                        return
                    }
                    continuation.resume(result)
                }
            })
        }
    }
}

private fun jsonRequestBody(json: String): RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
