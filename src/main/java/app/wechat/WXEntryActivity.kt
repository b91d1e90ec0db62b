/*
 * Entry activity for WeChat callbacks. onCreate passes its intent to shareManager.handleIntent
 * with itself as the event handler, and onReq and onResp each mark it responded and finish it. If
 * parsing throws or no callback has set the flag, onCreate finishes the activity itself, so it
 * does not stay open.
 */
package app.wechat

import android.app.Activity
import android.os.Bundle
import android.util.Log
import app.startup.AppServices
import com.ad.app.AdApp
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.handler.UMWXHandler

abstract class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object

    val appComponent: AppServices
        get() = (application as AdApp).container

    private var responded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { appComponent.shareManager.handleIntent(intent, this) }
            .onFailure { Log.w("wx", "微信回调解析失败，已忽略", it) }
        if (!responded) finish()
    }

    override fun onReq(req: BaseReq) {
        responded = true
        finish()
    }

    override fun onResp(resp: BaseResp) {
        responded = true
        // Send-message responses go to the WEIXIN share handler only while the account state is
        // true. All other responses, including auth replies, go to shareManager.onAuthResponse.
        if (resp is SendMessageToWX.Resp && appComponent.accountState.state.value) {
            (UMShareAPI.get(this).getHandler(SHARE_MEDIA.WEIXIN) as? UMWXHandler)?.wxEventHandler?.onResp(resp)
        } else {
            appComponent.shareManager.onAuthResponse(resp)
        }
        finish()
    }

}
