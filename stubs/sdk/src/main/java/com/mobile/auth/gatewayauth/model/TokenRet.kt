/*
 * Stand-in for the Aliyun phone number auth SDK (see com.mobile.auth.gatewayauth.PhoneNumberAuthHelper):
 * the result a TokenResultListener receives as JSON: {code, msg, token, requestId, vendorName}.
 * Codes the stand-in sends: 600001 page shown, 600000 token ready, 600011 failed.
 */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(
    var code: String? = null,
    var msg: String? = null,
    var token: String? = null,
    var requestId: String? = null,
    var vendorName: String? = null,
) {
    fun toJsonString(): String = JSONObject()
        .put("code", code)
        .put("msg", msg)
        .put("token", token)
        .put("requestId", requestId)
        .put("vendorName", vendorName)
        .toString()

    companion object {
        const val CODE_SUCCESS = "600000"
        const val CODE_PAGE_SHOWN = "600001"
        const val CODE_FAILED = "600011"

        /** Reads the JSON a listener was handed; a malformed string throws JSONException. */
        @JvmStatic
        fun fromJson(json: String): TokenRet {
            val o = JSONObject(json)
            fun str(key: String): String? = if (o.has(key) && !o.isNull(key)) o.optString(key) else null
            return TokenRet(str("code"), str("msg"), str("token"), str("requestId"), str("vendorName"))
        }
    }
}
