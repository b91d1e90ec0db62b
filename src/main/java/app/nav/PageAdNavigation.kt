/*
 * Ties one back-stack entry's visibility to interstitial ad display. The composable collects
 * config, a loop key and the entry's lifecycle as state, finds the page code and builds a
 * per-visit instance string, then reports presentation on every recomposition. A disposable effect
 * drops foreground status when that instance goes away. A launched effect waits for RESUMED, a
 * slot delay and a display decision, and it checks that the instance is still current before it
 * shows anything.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import app.ads.DisplayDecision
import app.model.AdConfig
import app.model.AdType
import app.startup.AppContainer
import app.startup.LoadResult
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

@Composable
fun PageAdNavigation(container: AppContainer, entry: NavBackStackEntry?, isActive: Boolean) {
    val adState = container.rewardProcessor.config.collectAsStateWithLifecycle()
    val displayLoopKeyState = container.storage.sessionStartFlow().collectAsStateWithLifecycle()
    // With no entry, no presentation is reported and no effects start, although config and the
    // loop key are still collected above.
    if (entry == null) return
    val lifecycleState = entry.lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    // The first page whose route matches this destination and that has no disabled reason supplies
    // the code; with no match the code is empty.
    val pageCode = unwrapAdState(adState).pages
        .firstOrNull { it.route == entry.destination.route && it.disabledReason.isBlank() }?.code.orEmpty()
    // Joins the entry id and the loop key, so id abc with key 3 gives abc:3; changing the key
    // makes a new instance for the same entry and restarts the effects keyed on it.
    val pageInstance = "${entry.id}:${unwrapLong(displayLoopKeyState)}"
    // Foreground needs both the caller's active flag and a lifecycle of at least RESUMED.
    val foreground = isActive && unwrapLifecycleState(lifecycleState).isAtLeast(Lifecycle.State.RESUMED)

    // Runs after every successful composition, so the processor always holds the latest code,
    // instance and foreground flag.
    SideEffect {
        updatePageAdState(container, pageCode, pageInstance, foreground)
    }
    // Keyed on the instance, so a new instance disposes the old one first.
    DisposableEffect(container.rewardProcessor, pageInstance) {
        createDisposableEffect(container, pageInstance, pageCode, this)
    }
    // Refetches config when the entry, the loop key or the active flag changes, but not while
    // inactive or on the splash route.
    LaunchedEffect(entry.id, unwrapLong(displayLoopKeyState), isActive) {
        if (isActive && entry.destination.route != "splash") {
            container.rewardProcessor.fetchConfig()
        }
    }
    LaunchedEffect(pageInstance, isActive, pageCode) {
        // No ad is tried for an inactive page, for the article page, or when pageCode is blank.
        if (!isActive || pageCode.isBlank() || pageCode == "article") return@LaunchedEffect

        // Wait until the page's lifecycle is at least RESUMED.
        PageAdFlow(
            snapshotFlow {
                unwrapLifecycleState(lifecycleState).isAtLeast(Lifecycle.State.RESUMED)
            }.distinctUntilChanged()
        ).first()
        // Reads config only after the wait, so a config fetched in the meantime is the one used.
        val current = container.rewardProcessor.config.value
        if (current.adsDisabled) return@LaunchedEffect
        if (!current.isPageAllowed(AdType.INTERSTITIAL, pageCode)) return@LaunchedEffect
        val slot = current.getSlotsOfType(AdType.INTERSTITIAL).firstOrNull() ?: return@LaunchedEffect
        // The slot's showDelaySec, at least 0, is scaled to milliseconds, so 2 gives 2000.
        val delayMs = slot.showDelaySec.coerceAtLeast(0) * 1000L
        delay(delayMs)
        // Checks again after the delay, since the page may have lost foreground or ads may have
        // been suppressed while waiting.
        if (!canShowAd(container, pageInstance)) return@LaunchedEffect

        // Request id is display- followed by a random UUID without its dashes.
        val adRequestId = "display-${UUID.randomUUID().toString().replace("-", "")}"
        try {
            // Any result other than LoadResult.Success gives a null decision, and nothing is
            // shown.
            val decision = (container.rewardProcessor.requestDisplayDecision(
                scenario = "page_enter",
                page = pageCode,
                decisionId = adRequestId,
            ) as? LoadResult.Success<*>)?.data as DisplayDecision?
            val slotToShow = decision?.config
                ?.getSlotsOfType(AdType.INTERSTITIAL)
                ?.firstOrNull()
            // Last currency check, because the decision request may suspend while the page
            // changes.
            if (decision != null && slotToShow != null && decision.allowed && canShowAd(container, pageInstance)) {
                // The copied slot carries presentationAllowed, so the handler can later ask whether
                // this same instance is still current.
                container.payHandler.requestAd(
                    slotToShow.copy(
                        pageCode = pageCode,
                        pageInstance = pageInstance,
                        presentationAllowed = { isPageCurrent(container, pageInstance) },
                    )
                )
            }
        } finally {
            // Unregisters the request id on every exit, including an exception or cancellation
            // when a key changes.
            container.pushRegistrar.removePending(adRequestId)
        }
    }
}

/**
 * Throws ClassCastException if the state holds anything other than an AdConfig.
 */
fun unwrapAdState(adState: State<Any>): AdConfig {
    return adState.value as AdConfig
}

fun unwrapLong(long: State<Any>): Long {
    return (long.value as Number).toLong()
}

fun unwrapLifecycleState(list: State<Any>): Lifecycle.State {
    return list.value as Lifecycle.State
}

fun updatePageAdState(container: AppContainer, pageCode: String, pageInstance: String, foreground: Boolean) {
    container.rewardProcessor.setPresentation(pageCode, pageInstance, foreground)
}

fun createDisposableEffect(container: AppContainer, pageInstance: String, pageCode: String, context: DisposableEffectScope): DisposableEffectResult {
    return PageAdDisposable(container, pageInstance, pageCode)
}

/**
 * Adds the gate's full-screen lock to isPageCurrent, so no new ad starts while a full-screen ad
 * plays; presentationAllowed checks only isPageCurrent.
 */
fun canShowAd(container: AppContainer, pageInstance: String): Boolean {
    return isPageCurrent(container, pageInstance) && !container.eventLog.exclusiveLocked.value
}

/**
 * True only when the processor holds this instance, reports foreground, and the gate's preheat
 * lock is not held.
 */
fun isPageCurrent(container: AppContainer, pageInstance: String): Boolean {
    return container.rewardProcessor.instanceId == pageInstance && container.rewardProcessor.isForeground && !container.eventLog.holdingLocked.value
}
