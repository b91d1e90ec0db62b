/*
 * Stand-in for the Aliyun phone number auth SDK (com.mobile.auth.gatewayauth, carrier one-click
 * login): one helper per process. getLoginToken "shows" the carrier page and, as if the user
 * tapped its login button at once, hands the listener a token for the device's number:
 * "pnvs.<phone>.<sig>", where sig is the lowercase hex HMAC-SHA256 of the phone keyed with the
 * secret from setAuthSDKInfo (the stub server checks it). Tests set [devicePhone] and [failNext].
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.model.TokenRet
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PhoneNumberAuthHelper private constructor() {
    val reporter: PnsReporter = PnsReporter()
    private var listener: TokenResultListener? = null

    /** The secret from setAuthSDKInfo, or null before it. */
    var sdkSecret: String? = null
        private set

    /** True once prohibitUseUtdid was called. */
    var utdidProhibited: Boolean = false
        private set

    /** The page look last set. */
    var uiConfig: AuthUIConfig? = null
        private set

    /** How many times the login page was opened and closed. */
    var pagesShown: Int = 0
        private set
    var pagesQuit: Int = 0
        private set

    fun setAuthSDKInfo(secret: String?) {
        sdkSecret = secret
    }

    fun prohibitUseUtdid() {
        utdidProhibited = true
    }

    fun setAuthUIConfig(config: AuthUIConfig?) {
        uiConfig = config
    }

    fun setAuthListener(listener: TokenResultListener?) {
        this.listener = listener
    }

    /**
     * Posts to the main thread: code 600001 (page shown), then code 600000 with the token; with no
     * secret set, or [failNext] raised (it drops again), onTokenFailed with code 600011 instead.
     * Each callback goes to the listener set when it runs.
     */
    fun getLoginToken(context: Context?, timeoutMs: Int) {
        val secret = sdkSecret
        val fail = failNext || secret.isNullOrBlank()
        failNext = false
        val phone = devicePhone
        main.post {
            if (fail) {
                listener?.onTokenFailed(ret(TokenRet.CODE_FAILED, "获取token失败", null))
                return@post
            }
            pagesShown++
            listener?.onTokenSuccess(ret(TokenRet.CODE_PAGE_SHOWN, "唤起授权页成功", null))
            main.post {
                listener?.onTokenSuccess(ret(TokenRet.CODE_SUCCESS, "获取token成功", tokenFor(phone, secret!!)))
            }
        }
    }

    /** Closes the page; the stand-in page has nothing on screen. */
    fun quitLoginPage() {
        pagesQuit++
    }

    private fun ret(code: String, msg: String, token: String?): String =
        TokenRet(code, msg, token, UUID.randomUUID().toString(), "stand-in").toJsonString()

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var instance: PhoneNumberAuthHelper? = null

        /** The device's phone number the carrier reports. */
        @JvmStatic
        var devicePhone: String = "13800138000"

        /** When true, the next getLoginToken fails (code 600011); it drops back to false. */
        @JvmStatic
        var failNext: Boolean = false

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?, listener: TokenResultListener?): PhoneNumberAuthHelper =
            (instance ?: PhoneNumberAuthHelper().also { instance = it }).apply {
                if (listener != null) this.listener = listener
            }

        /** Forgets the helper and the test switches (for tests between cases). */
        @JvmStatic
        @Synchronized
        fun reset() {
            instance = null
            devicePhone = "13800138000"
            failNext = false
        }

        /** "pnvs.<phone>.<hex HMAC-SHA256(phone, secret)>". */
        @JvmStatic
        fun tokenFor(phone: String, secret: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val sig = mac.doFinal(phone.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
            return "pnvs.$phone.$sig"
        }
    }
}
