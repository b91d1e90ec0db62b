/*
 * Reports, at most once, that the host activity was destroyed, or that it came back in front with
 * focus after being left. Lifecycle callbacks, window focus changes and, optionally, layout passes
 * set focusLost and call scheduleCheck. scheduleCheck keeps a single delayed job that confirms the
 * state after a grace period. Nothing is scheduled until markReady is called.
 */
package ad.banner

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import app.model.AdDisplayConfig
import app.startup.ActivityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the host activity and reports an interruption when it is destroyed,
 * or when it regains focus after losing it without the check being suppressed.
 */
internal class InterruptionMonitor(
    private val host: Activity,
    private val scope: CoroutineScope,
    private val suppressCheck: (() -> Boolean)? = null,
    private val onInterrupted: (String) -> Unit
) : Application.ActivityLifecycleCallbacks, AutoCloseable {

    private var ready = false
    private var focusLost = false
    private var closed = false
    private var job: Job? = null

    private val decorView: View = host.window.decorView
    /**
     * Sampled at construction so the layout listener can detect a change from true to false; a
     * null suppressCheck counts as not suppressed.
     */
    private var wasSuppressed = suppressCheck?.invoke() == true

    // Suppression ending counts as having left the host.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val currentlySuppressed = suppressCheck?.invoke() == true
        if (wasSuppressed && !currentlySuppressed) {
            focusLost = true
            scheduleCheck()
        }
        wasSuppressed = currentlySuppressed
    }

    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) scheduleCheck() else focusLost = true
    }

    init {
        host.application.registerActivityLifecycleCallbacks(this)
        decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        if (suppressCheck != null) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * Until this runs, scheduleCheck returns early; a focus loss recorded before then is kept and
     * checked here.
     */
    fun markReady() {
        ready = true
        scheduleCheck()
    }

    override fun close() {
        // Makes close safe to call twice, since interrupt also calls it.
        if (closed) return
        closed = true
        job?.cancel()
        host.application.unregisterActivityLifecycleCallbacks(this)
        if (decorView.viewTreeObserver.isAlive) {
            decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            if (suppressCheck != null) {
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    private fun scheduleCheck() {
        // Cancels first, so repeated events leave at most one pending job, and an early return
        // also clears stale work.
        job?.cancel()
        if (closed || !ready || !focusLost) return

        job = scope.launch {
            delay(AdDisplayConfig.adRecoveryGraceMs)
            if (closed) return@launch
            // A failed condition drops the check until another event reschedules it.
            if (ActivityTracker.currentActivity() !== host || !host.hasWindowFocus()) return@launch
            if (suppressCheck?.invoke() == true) return@launch
            interrupt("host_resumed_without_ad")
        }
    }

    private fun interrupt(reason: String) {
        if (closed) return
        // Closing before the callback unregisters everything, so onInterrupted runs only once.
        close()
        onInterrupted(reason)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Another activity's destruction only reruns the check, because the host may be in front
        // again.
        if (activity === host && !closed) interrupt("host_destroyed")
        else scheduleCheck()
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === host) focusLost = true
        // Any activity pausing cancels the pending check, so it cannot fire during a transition.
        job?.cancel()
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity === host) scheduleCheck()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
