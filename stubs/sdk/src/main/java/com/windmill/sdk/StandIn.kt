/*
 * Stand-in for the Windmill (ToBid) ad SDK (see WindMillAd): the pieces every ad kind shares. It
 * posts callbacks to the main thread, decides whether a placement loads, builds the ad info and
 * draws the plain ad views: an inline view for banner and splash and a full-screen dialog for
 * reward and interstitial ads.
 */
package com.windmill.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.windmill.sdk.models.AdInfo
import java.util.UUID
import org.json.JSONObject

internal object StandIn {
    const val NETWORK_NAME = "windmill-stand-in"

    const val TYPE_REWARD = 1
    const val TYPE_SPLASH = 2
    const val TYPE_INTERSTITIAL = 4
    const val TYPE_NATIVE = 5
    const val TYPE_BANNER = 7

    val main = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        main.post(block)
    }

    fun postDelayed(delayMillis: Long, block: () -> Unit): Runnable = Runnable(block).also { main.postDelayed(it, delayMillis) }

    fun cancel(runnable: Runnable?) {
        runnable?.let(main::removeCallbacks)
    }

    /** The error a load answers with, or null when the placement loads. */
    fun loadError(placementId: String): WindMillError? = when {
        !WindMillAd.sharedAds().isInit -> WindMillError(WindMillError.ERROR_NOT_READY, "SDK not started")
        placementId.isBlank() -> WindMillError(WindMillError.ERROR_NO_FILL, "no placement id")
        placementId in WindMillAd.refusedPlacementIds -> WindMillError(WindMillError.ERROR_NO_FILL, "no fill for $placementId")
        else -> null
    }

    fun newInfo(placementId: String, adType: Int, userId: String?, options: Map<String, Any>): AdInfo = AdInfo(
        placementId = placementId,
        loadId = UUID.randomUUID().toString(),
        adType = adType,
        userId = userId ?: WindMillAd.sharedAds().userId,
        networkName = NETWORK_NAME,
        networkPlacementId = placementId,
        options = JSONObject(options).toString(),
    )

    /** A plain ad face: an action text (close, skip, call to action), a label, a title and a detail. */
    fun adFace(context: Context, title: String, detail: String, action: TextView): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.DKGRAY)
            addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            addView(text(context, "广告"), wrap())
            addView(text(context, title), wrap())
            addView(text(context, detail), wrap())
        }

    fun text(context: Context, value: String): TextView = TextView(context).apply {
        text = value
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(16, 16, 16, 16)
    }

    private fun wrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * A full-screen dialog over [activity] showing one ad. The close text ends it; so does the back
     * key. [onClose] runs once, when the user closes it.
     */
    class Overlay(activity: Activity, title: String, placementId: String, closeLabel: String, onClick: () -> Unit, private val onClose: () -> Unit) {
        private var closed = false
        val closeView: TextView = text(activity, closeLabel).apply {
            contentDescription = "关闭广告"
            setOnClickListener { close() }
        }
        private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setCancelable(true)
            setOnCancelListener { close() }
            setContentView(FrameLayout(activity).apply {
                addView(adFace(activity, title, placementId, closeView).apply { setOnClickListener { onClick() } },
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            })
        }

        fun show() {
            dialog.show()
        }

        fun setCloseLabel(label: String) {
            closeView.text = label
        }

        fun close() {
            if (closed) return
            closed = true
            if (dialog.isShowing) dialog.dismiss()
            onClose()
        }
    }

    /** Makes [view] fill its parent, whatever kind of ViewGroup that is. */
    fun fill(): ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    fun View.detach() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
