/*
 * Hosts banner ad content in a FrameLayout that, when a fit mode is set, measures children at
 * their natural size and shrinks them uniformly to fit the width, an optional maximum height and
 * any height limit from the parent. Callers register cleanup with registerRelease or
 * tryStartRequest, wait for the creative to appear on screen with awaitVisible, and watch for
 * content turning empty with monitorEmpty. Everything ends in release, which runs once on the main
 * thread, detaches pre-draw listeners, cancels the delayed empty check, runs the registered
 * cleanup and removes the children.
 */
package ads.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import ad.banner.AdEventReporter
import app.ui.components.NativeAdAppearance
import app.ui.components.NativeAdView
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * A fitMode of FIT_NONE keeps plain FrameLayout measuring and layout; a maxHeight of zero or less
 * means no height cap.
 */
internal class BannerContainer @JvmOverloads constructor(
    context: Context,
    private val fitMode: Int = FIT_NONE,
    private val maxHeight: Int = 0
) : FrameLayout(context) {
    var nativeAdAppearance: NativeAdAppearance? = null
    var onDismiss: (() -> Unit)? = null
    var onFailure: (() -> Unit)? = null
    /**
     * Becomes true once and is never reset; each entry point checks it, so calls after release do
     * nothing.
     */
    var released: Boolean = false
        private set

    /**
     * Release does not clear this, so a container accepts only one request in its lifetime.
     */
    var requestStarted: Boolean = false
        private set

    /**
     * Runs in release's finally block after releaseAction, so it still runs when releaseAction
     * throws.
     */
    private var pendingRelease: (() -> Unit)? = null
    /**
     * Single slot; a second registration is refused rather than replacing the first.
     */
    private var releaseAction: (() -> Unit)? = null
    /**
     * Set by monitorEmpty; a non-null value also marks that monitoring has started.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * The posted delayed empty check, kept so a state change or release can cancel it.
     */
    private var pendingCheck: Runnable? = null
    /**
     * awaitVisible listeners that have not fired yet, kept so release can detach them.
     */
    private val preDrawListeners = LinkedHashSet<ViewTreeObserver.OnPreDrawListener>()

    /**
     * Returns false and stores nothing when already released or already holding an action.
     */
    fun registerRelease(onRelease: () -> Unit): Boolean {
        if (released || releaseAction != null) return false
        releaseAction = onRelease
        return true
    }

    /**
     * A false result on a second call or after release tells the caller not to start another
     * request.
     */
    fun tryStartRequest(onRelease: () -> Unit): Boolean {
        if (released || requestStarted) return false
        requestStarted = true
        pendingRelease = onRelease
        return true
    }

    /**
     * Shows a loaded native ad and takes over its owner, which is destroyed on release. An express
     * ad shows the view the ad SDK rendered; other material is drawn by NativeAdView in
     * nativeAdAppearance and bound to the SDK, and is reported shown once the SDK's exposure finds
     * it visible, clicked on the SDK's click. A media error reports show_failed and fails the
     * container. False for a released container, one already holding a release action, or
     * material with nothing to draw it with.
     */
    fun show(data: WMNativeAdData, owner: WMNativeAd, reporter: AdEventReporter?): Boolean {
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as? Activity
        val appearance = nativeAdAppearance
        val view = if (data.isExpressAd) data.expressAdView ?: return false
        else if (activity == null || appearance == null) return false
        else NativeAdView(activity, data, appearance) { error ->
            if (released) return@NativeAdView
            reporter?.report("show_failed", data.adInfo, error)
            fail()
        }
        if (!registerRelease { (view as? NativeAdView)?.destroy(); owner.destroy() }) return false
        (view.parent as? ViewGroup)?.removeView(view)
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (view !is NativeAdView) {
            reporter?.report("shown", data.adInfo)
            return true
        }
        data.setInteractionListener(object : WMNativeAdData.NativeAdInteractionListener {
            override fun onADExposed(info: AdInfo?) {
                if (!released) awaitVisible(view) { reporter?.report("shown", info) }
            }

            override fun onADClicked(info: AdInfo?) {
                if (!released) reporter?.report("clicked", info)
            }
        })
        view.bindInteraction()
        return true
    }

    fun awaitVisible(creative: View, onConfirmed: () -> Unit) {
        // After release onConfirmed is never called.
        if (released) return
        if (isChildShown(creative)) {
            onConfirmed()
            return
        }
        // Rechecks before every frame and removes itself on the first success, so onConfirmed runs
        // at most once per call.
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (isChildShown(creative)) {
                    // ViewTreeObserver throws when used after it is no longer alive, so removal is
                    // skipped then.
                    if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(this)
                    preDrawListeners.remove(this)
                    onConfirmed()
                }
                return true
            }
        }
        preDrawListeners.add(listener)
        viewTreeObserver.addOnPreDrawListener(listener)
        // Forces a frame so the check runs even if nothing else redraws.
        postInvalidateOnAnimation()
    }

    fun dismiss() {
        // Off the main thread the call is reposted, so release and callbacks always run on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { dismiss() }
            return
        }
        if (released) return
        // Read before release because release nulls onDismiss; invoked afterwards, when the
        // container is already empty.
        val callback = onDismiss
        release()
        callback?.invoke()
    }

    fun fail() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { fail() }
            return
        }
        if (released) return
        // Same order as dismiss: onFailure is captured before release clears it.
        val callback = onFailure
        release()
        callback?.invoke()
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        // While scaled content has no visible size yet, any descendant redraw asks the parent for
        // a new layout, so late-rendering content gets a height.
        if (fitMode > FIT_NONE && !released && (height == 0 || !hasRenderedChild())) {
            parent?.requestLayout()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (fitMode == FIT_NONE) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }
        // Scale each child down to fit the container and center it.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Layout skips only GONE children, while measuring skips every child that is not
            // VISIBLE.
            if (child.visibility == GONE) continue
            // For a 600x200 child in a 300x150 container, scale is min(1, 0.5, 0.75) = 0.5; the
            // child is drawn at 300x100 from its top-left corner and shifted by (0, 25) to center
            // it.
            val scale = minOf(
                1f,
                width.toFloat() / child.measuredWidth.coerceAtLeast(1),
                height.toFloat() / child.measuredHeight.coerceAtLeast(1)
            )
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
            child.pivotX = 0f
            child.pivotY = 0f
            child.scaleX = scale
            child.scaleY = scale
            child.translationX = (width - child.measuredWidth * scale) / 2f
            child.translationY = (height - child.measuredHeight * scale) / 2f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (fitMode == FIT_NONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Unbounded height lets each child report its natural height before scaling.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val containerWidth = measuredWidth
        var childHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != VISIBLE) continue
            // Wrap-content children are remeasured with an unbounded width so they can report a
            // natural width wider than the container, which the scale then shrinks.
            if (child.layoutParams.width == LayoutParams.WRAP_CONTENT) {
                val previousWidth = child.measuredWidth
                val heightSpec = if (child.layoutParams.height >= 0) {
                    MeasureSpec.makeMeasureSpec(child.layoutParams.height, MeasureSpec.EXACTLY)
                } else {
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                }
                child.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.UNSPECIFIED),
                    heightSpec
                )
                // If that pass gives zero or less than the first width, the child is measured at
                // exactly its earlier width, or the container width when that was zero.
                if (child.measuredWidth == 0 || child.measuredWidth < previousWidth) {
                    child.measure(
                        MeasureSpec.makeMeasureSpec(
                            previousWidth.takeIf { it > 0 } ?: containerWidth,
                            MeasureSpec.EXACTLY
                        ),
                        heightSpec
                    )
                }
            }
            // Height follows the child scaled to the width and any height limits.
            var scale = minOf(1f, containerWidth.toFloat() / child.measuredWidth.coerceAtLeast(1))
            // With a 300-wide container and maxHeight 100, a 300x200 child gets scale 0.5 and
            // contributes height 100.
            if (maxHeight > 0) scale = minOf(scale, maxHeight.toFloat() / child.measuredHeight.coerceAtLeast(1))
            // An AT_MOST or EXACTLY parent height only caps the scale; it is not reported as the
            // height.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                scale = minOf(
                    scale,
                    MeasureSpec.getSize(heightMeasureSpec).toFloat() / child.measuredHeight.coerceAtLeast(1)
                )
            }
            childHeight = maxOf(childHeight, (child.measuredHeight * scale).roundToInt())
        }
        // Width always follows the container; height stays zero until some child renders, so an
        // empty or transparent banner takes no space.
        setMeasuredDimension(containerWidth, if (hasRenderedChild()) childHeight else 0)
    }

    private fun hasRenderedChild(): Boolean {
        if (released) return false
        for (i in 0 until childCount) {
            if (isViewRendered(getChildAt(i))) return true
        }
        return false
    }

    /**
     * Checks before every frame whether any child renders; when content turns empty, onEmpty runs
     * after delayMillis unless content renders again or the container is released first. A second
     * call throws IllegalStateException.
     */
    fun monitorEmpty(delayMillis: Long, onEmpty: () -> Unit) {
        if (released) return
        check(preDrawListener == null) { "Banner content is already monitored" }
        // Starts null so the first check always counts as a change.
        val state = Ref.ObjectRef<Boolean?>()
        val listener = ViewTreeObserver.OnPreDrawListener {
            onPreDrawTick(state, delayMillis, onEmpty)
        }
        viewTreeObserver.also { observer ->
            observer.addOnPreDrawListener(listener)
        }
        preDrawListener = listener
        // Checks at once so an already-empty container starts its countdown without waiting for a
        // frame.
        updateEmptyState(state, delayMillis, onEmpty)
    }

    fun release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { release() }
            return
        }
        // Sets the flag before any teardown so callbacks run during teardown see the container as
        // released.
        if (released) return
        released = true
        pendingCheck?.let(::removeCallbacks)
        pendingCheck = null
        preDrawListener?.let { listener ->
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(listener)
        }
        preDrawListener = null
        if (viewTreeObserver.isAlive) {
            preDrawListeners.forEach(viewTreeObserver::removeOnPreDrawListener)
        }
        preDrawListeners.clear()
        val beforeRelease = releaseAction
        releaseAction = null
        // A throwing releaseAction is only logged; the finally block still runs pendingRelease,
        // removes the children and drops both callbacks.
        try {
            beforeRelease?.invoke()
        } catch (throwable: Throwable) {
            Log.e("ad-sdk", "广告宿主释放失败", throwable)
        } finally {
            pendingRelease?.invoke()
            pendingRelease = null
            removeAllViews()
            onDismiss = null
            onFailure = null
        }
    }

    /**
     * The on-screen test via getGlobalVisibleRect is made on the container, not on the creative.
     */
    private fun isChildVisible(view: View): Boolean =
        !released &&
            view.parent === this &&
            isShown &&
            windowVisibility == VISIBLE &&
            width > 0 &&
            height > 0 &&
            view.width > 0 &&
            view.height > 0 &&
            getGlobalVisibleRect(Rect())

    private fun isChildShown(view: View): Boolean = isChildVisible(view)

    // A view group counts when it draws itself or has a rendered child;
    // any other view when it has a background or draws itself.
    private fun isViewRendered(view: View): Boolean =
        view.visibility == VISIBLE &&
            !(view.alpha <= 0f) &&
            view.measuredWidth > 0 &&
            view.measuredHeight > 0 &&
            (
                if (view is ViewGroup) {
                    // Groups recurse into their children, so a non-drawing wrapper around a
                    // drawing view still counts.
                    !view.willNotDraw() ||
                        (0 until view.childCount).any { isViewRendered(view.getChildAt(it)) }
                } else {
                    view.background != null || !view.willNotDraw()
                }
                )

    private fun updateEmptyState(
        state: Ref.ObjectRef<Boolean?>,
        delayMillis: Long,
        onEmpty: () -> Unit
    ) {
        if (released) return
        val hasChildren = hasRenderedChild()
        // Acts only when the rendered state changes, so per-frame calls in a steady state do
        // nothing.
        if (state.element == hasChildren) return
        state.element = hasChildren
        // Measured height flips between zero and content height here, so this view and its parent
        // both need a new layout.
        requestLayout()
        parent?.requestLayout()
        pendingCheck?.let(::removeCallbacks)
        pendingCheck = null
        // Only a change to empty schedules a check; a change to rendered just cancels the pending
        // one.
        if (!hasChildren) {
            Runnable { notifyIfEmpty(onEmpty) }.also { check ->
                pendingCheck = check
                postDelayed(check, delayMillis)
            }
        }
    }

    private fun notifyIfEmpty(onEmpty: () -> Unit) {
        pendingCheck = null
        // Rechecks when the delay ends, since the pre-draw check that would cancel it may not have
        // run yet.
        if (!released && !hasRenderedChild()) onEmpty()
    }

    private fun onPreDrawTick(
        state: Ref.ObjectRef<Boolean?>,
        delayMillis: Long,
        onEmpty: () -> Unit
    ): Boolean {
        updateEmptyState(state, delayMillis, onEmpty)
        // Always true, so the frame is never cancelled.
        return true
    }

    companion object {
        const val FIT_NONE = 0
    }
}
