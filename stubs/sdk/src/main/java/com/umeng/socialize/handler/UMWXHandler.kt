/*
 * Stand-in for the Umeng share SDK (see com.umeng.socialize.UMShareAPI): the WeChat handler. Its
 * wxEventHandler takes the share reply the app's WXEntryActivity forwards and only records it
 * (lastResponse, responses) for tests; requests are recorded in lastRequest.
 */
package com.umeng.socialize.handler

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.umeng.socialize.bean.SHARE_MEDIA

class UMWXHandler : UMSSOHandler(SHARE_MEDIA.WEIXIN) {
    val wxEventHandler: IWXAPIEventHandler = object : IWXAPIEventHandler {
        override fun onReq(req: BaseReq) {
            lastRequest = req
        }

        override fun onResp(resp: BaseResp) {
            lastResponse = resp
            responses += 1
        }
    }

    companion object {
        /** The last share reply handed to any WeChat handler, or null. */
        @JvmStatic
        @Volatile
        var lastResponse: BaseResp? = null

        /** How many replies were handed over. */
        @JvmStatic
        @Volatile
        var responses: Int = 0

        @JvmStatic
        @Volatile
        var lastRequest: BaseReq? = null

        /** Forgets what was recorded (for tests between cases). */
        @JvmStatic
        fun reset() {
            lastResponse = null
            lastRequest = null
            responses = 0
        }
    }
}
