/*
 * The server's reply envelope {code, message, data}: code 0 is success and data is the payload.
 */
package app.net

import org.json.JSONObject

class ResponseEnvelope private constructor(
    private val code: Int,
    private val message: String,
    private val payload: Any?,
    private val httpStatus: Int,
) {
    fun code(): Int = code

    /** The data field as sent, whatever the code. */
    fun payload(): Any? = payload

    /** The data field of a successful reply; any other code is thrown as an ApiException. */
    fun data(): Any? {
        if (code != 0) throw ApiException(code, message, httpStatus)
        return payload
    }

    companion object {
        /** A body that is not an envelope takes the HTTP status as its code. */
        fun from(body: String, httpStatus: Int): ResponseEnvelope {
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                return ResponseEnvelope(if (httpStatus in 200..299) -2 else httpStatus, "服务响应异常", null, httpStatus)
            }
            val payload = json.opt("data").takeUnless { it == JSONObject.NULL }
            return ResponseEnvelope(json.optInt("code", -2), json.optString("message"), payload, httpStatus)
        }
    }
}
