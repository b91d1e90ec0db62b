/*
 * Holds the WeChat SDK handle. register creates the handle from the first non-blank app id and
 * re-registers it on later calls. Until register has run, the send methods return false and
 * handleIntent does nothing. Sharing builds a webpage message with an optional bundled thumbnail
 * and sends it to a chat or to the timeline.
 */
package app.wechat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ad.app.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.util.UUID

internal class WxSdkWrapper(context: Context) {
    private val context = context.applicationContext
    private var api: IWXAPI? = null
    private var appId: String? = null

    fun isConfigured(): Boolean = api != null && !appId.isNullOrBlank()

    fun isAppInstalled(): Boolean = api?.isWXAppInstalled == true

    fun register(appId: String) {
        val trimmed = appId.trim()
        if (trimmed.isEmpty()) return
        // Only the first registered id creates the handle. Later ids update appId and call
        // registerApp on that same handle.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, trimmed, true)
        }
        this.appId = trimmed
        api?.registerApp(trimmed)
    }

    fun sendAuthRequest(scope: String, state: String): Boolean {
        val sdkApi = api ?: return false
        val req = SendAuth.Req().apply {
            this.scope = scope
            this.state = state
        }
        return sdkApi.sendReq(req)
    }

    fun shareWebpage(title: String, url: String, description: String, toTimeline: Boolean): Boolean {
        val sdkApi = api ?: return false
        val webpage = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            this.description = description
            // Any failure while decoding or compressing yields a null thumbnail, and the share is
            // still sent without an image.
            thumbData = runCatching {
                // A sample size of 4 decodes the source at a quarter of its width and height
                // before it is scaled to 96x96.
                val decodeOptions = BitmapFactory.Options().apply { inSampleSize = 4 }
                val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.share_thumb, decodeOptions)
                val thumb = Bitmap.createScaledBitmap(bmp, 96, 96, true)
                // Thumbnails larger than 32 KB are dropped
                val bytes = ByteArrayOutputStream().use { stream ->
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.toByteArray().takeIf { it.size <= 32768 }
                }
                // createScaledBitmap can return the source itself when no scaling is needed, so
                // the check keeps the same bitmap from being recycled twice.
                if (thumb != bmp) thumb.recycle()
                bmp.recycle()
                bytes
            }.getOrNull()
        }
        val req = SendMessageToWX.Req().apply {
            transaction = UUID.randomUUID().toString()
            message = msg
            scene = if (toTimeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        return sdkApi.sendReq(req)
    }

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api?.handleIntent(intent, handler)
    }
}
