/*
 * Hosts ad content in a frame with an optional height cap: content taller than maxHeight makes the
 * container hide itself, collapse to zero height and later fire onSizeRejected. release tears it
 * down once, running the one registered release callback and then dropping children and callbacks.
 * dismiss releases the container before it calls onDismiss. Calls from other threads are re-posted
 * to the main thread, and after release later calls do nothing.
 */
package ads.reward

import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout

internal class AdContainerView(
    context: Context,
    private val maxHeight: Int? = null,
) : FrameLayout(context) {
    var onDismiss: (() -> Unit)? = null
    var onSizeRejected: (() -> Unit)? = null
    var released: Boolean = false
        private set
    var sizeRejected: Boolean = false
        private set
    private var onRelease: (() -> Unit)? = null

    /**
     * Measures the view at the container's current width with unbounded height; with maxHeight
     * 300, a 420-pixel view triggers rejection and returns false, while 280 returns true.
     */
    fun checkViewFits(view: View): Boolean {
        if (released || sizeRejected) return false
        val limit = maxHeight ?: return true
        view.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        if (view.measuredHeight <= limit) return true
        rejectOversize()
        return false
    }

    /**
     * Only one release callback is accepted; returns false after release or once one is
     * registered.
     */
    fun registerRelease(onRelease: () -> Unit): Boolean {
        if (released || this.onRelease != null) return false
        this.onRelease = onRelease
        return true
    }

    fun dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(::dismissOnMainThread)
            return
        }
        if (released) return
        // Read before release, which clears onDismiss.
        val callback = onDismiss
        release()
        callback?.invoke()
    }

    private fun dismissOnMainThread() {
        dismiss()
    }

    private fun rejectOversize() {
        if (sizeRejected || released) return
        sizeRejected = true
        visibility = GONE
        // The callback is posted, so it runs later and is skipped if the container was released
        // meanwhile.
        post(::notifySizeRejected)
    }

    private fun notifySizeRejected() {
        if (released) return
        onSizeRejected?.invoke()
    }

    fun release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(::releaseOnMainThread)
            return
        }
        if (released) return
        released = true
        val releaseOperation = onRelease
        onRelease = null
        try {
            releaseOperation?.invoke()
        } catch (error: Throwable) {
            Log.e("ad-sdk", "广告宿主释放失败", error)
        } finally {
            removeAllViews()
            onDismiss = null
            onSizeRejected = null
        }
    }

    private fun releaseOnMainThread() {
        release()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limit = maxHeight
        if (limit == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // An unbounded first pass gives the natural height to compare with the cap; only content
        // within the cap is measured again under the parent's real constraints.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        if (measuredHeight > limit) {
            rejectOversize()
        }
        if (sizeRejected) {
            setMeasuredDimension(measuredWidth, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
