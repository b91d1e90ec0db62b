/*
 * Shows a banner ad for the current tab and works out which banner slot, if any, applies.
 * TabBannerAd reads the local ad config and gets one BannerViewModel per placement code. It
 * resumes and pauses that model with the lifecycle. When the model's state is a slot, it draws
 * BannerAdFrame around BannerSdkHost, which creates the SDK container and sends its ready,
 * dismiss, loaded and failure events back to the model. loadBannerAd is a suspend function that
 * resolves a SlotState from the fetched config and, when needed, the synced profile.
 */
package app.ui.components

import ad.banner.isPrivacyPolicyAgreed
import ads.core.BannerContainer
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.unit.dp
import app.model.AdDecider
import app.model.AdDisplayConfig
import app.model.AdSlot
import app.model.AdType
import app.model.SlotState
import app.startup.AppContainer
import app.startup.LoadResult
import app.ui.LocalAppTheme
import app.ui.theme.AppTheme

/** True while [placement] is the current instance and that instance is in the foreground. */
private fun AppContainer.isBannerVisible(placement: String): Boolean =
    rewardProcessor.instanceId == placement && rewardProcessor.isForeground

/** Same check as [isBannerVisible]. */
private fun AppContainer.isBannerReady(placement: String): Boolean = isBannerVisible(placement)

/**
 * Resolves the banner slot for [businessId].
 *
 * Returns [SlotState.None] when banners are turned off or not allowed on this page, and null
 * when the config or the profile can't be loaded. A non-null [localAd] that matches a
 * configured slot is used directly; otherwise the first showable banner slot for the synced
 * profile is picked.
 */
internal suspend fun AppContainer.loadBannerAd(
    businessId: String,
    code: String,
    localAd: AdSlot?,
): SlotState? {
    if (!isPrivacyPolicyAgreed(storage)) return SlotState.None
    // A fetch that is not a success returns null instead of None, so callers can tell "could not
    // load" apart from "no banner".
    val config = (rewardProcessor.fetchConfig(businessId) as? LoadResult.Success)?.value
        ?: return null
    // The slot list is checked here so that the profile sync below is skipped when the config has
    // no banner slot at all.
    if (config.adsDisabled || !config.isPageAllowed(AdType.BANNER, businessId) ||
        config.getSlotsOfType(AdType.BANNER).isEmpty()
    ) return SlotState.None

    // A local slot that is found in the config skips the profile sync entirely.
    if (localAd != null) {
        val matched = config.findSlot(localAd)
        if (matched != null) {
            return SlotState.Slot(
                matched.copy(
                    businessId = businessId,
                    pageCode = businessId,
                    pageInstance = code,
                    presentationAllowed = { isBannerReady(code) },
                ),
            )
        }
    }
    // The profile is synced only on this fallback path, and a failed sync returns null.
    val profileResult = sessionService.syncProfile()
    val profile = (profileResult as? LoadResult.Success)?.value
        ?: return null

    // profileNew is true for a profile created within strategy.newUserDays, so with newUserDays =
    // 7 a profile created three days ago counts as new.
    val match = AdDecider.findFirstShowable(
        slots = config.getSlotsOfType(AdType.BANNER),
        session = storage,
        strategy = config.strategy,
        isNewUser = profile.isCreatedWithinDays(config.strategy.newUserDays),
    )
    // presentationAllowed is a lambda, so it checks the instance id and foreground state each time
    // it is called, not at resolution time.
    val resolved = match?.copy(
        businessId = businessId,
        pageCode = businessId,
        pageInstance = code,
        presentationAllowed = { isBannerVisible(code) },
    )
    // A null match stays null, so the caller retries later.
    return resolved?.let { SlotState.Slot(it) }
}

/**
 * Full-width banner frame, at most [AdDisplayConfig.bannerHeightDp] tall and clipped,
 * with [content] centered.
 */
@Composable
private fun BannerAdFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // heightIn only caps the height and does not force it, and clipToBounds cuts off anything the
    // container draws past that cap.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = AdDisplayConfig.bannerHeightDp.dp)
            .background(AppTheme.colors.bannerBackground)
            .clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Hosts the SDK [BannerContainer] at the available width. [onReady] runs once the container
 * has been laid out; when the view is released, [onLoaded] runs and the container is released.
 */
@Composable
private fun BannerSdkHost(
    onReady: (BannerContainer) -> Unit,
    onDismiss: () -> Unit = {},
    onLoaded: (BannerContainer) -> Unit = {},
    onFailure: (BannerContainer) -> Unit = {},
) {
    val density = LocalDensity.current
    // Heights are rounded to whole pixels, so a 50dp token at density 2.75 gives 137.5 and becomes
    // 138 px.
    val requestHeightPx = with(density) { AdDisplayConfig.bannerRequestHeightDp.dp.roundToPx() }
    val displayHeightPx = with(LocalDensity.current) { AdDisplayConfig.bannerHeightDp.dp.roundToPx() }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // A new container is created whenever the width or the pixel heights change.
        key(maxWidth, requestHeightPx, displayHeightPx) {
            // The factory runs once per key. When the key changes or the view leaves composition,
            // onRelease calls onLoaded first and then release, so onLoaded still gets an
            // unreleased container.
            AndroidView(
                factory = { context ->
                    BannerContainer(context, requestHeightPx, displayHeightPx).apply {
                        this.onDismiss = onDismiss
                        // The wrapper passes this container to onFailure, because the SDK callback
                        // takes no argument.
                        this.onFailure = { onFailure(this) }
                        // If layout has already finished and none is pending, readiness is
                        // reported now. Otherwise a one-shot listener waits for the next layout
                        // pass.
                        if (isLaidOut && !isLayoutRequested) {
                            if (!released) onReady(this)
                        } else {
                            addOnLayoutChangeListener(BannerLayoutListener(this, onReady))
                        }
                    }
                },
                modifier = Modifier.width(maxWidth),
                onRelease = { container ->
                    onLoaded(container); container.release()
                },
            )
        }
    }
}

/** Calls [onReady] after the next layout of [container], unless it has been released. */
private class BannerLayoutListener(
    private val container: BannerContainer,
    private val onReady: (BannerContainer) -> Unit,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // The listener removes itself first so that it fires only once and later relayouts do not
        // call onReady again.
        v.removeOnLayoutChangeListener(this)
        if (!container.released) onReady(container)
    }
}

/**
 * Banner for the current tab. Shows nothing in inspection mode, without a business id,
 * or when the slot resolves to [SlotState.None].
 */
@Composable
fun TabBannerAd(modifier: Modifier = Modifier) {
    // Previews return before any view model is created.
    if (LocalInspectionMode.current) return
    val localAd = LocalAdConfig.current
    if (localAd.adslot.isBlank()) return

    val container = LocalAppTheme.current
    val placement = localAd.context

    // The key includes the placement, so each placement gets its own model. For an existing key
    // the model is reused, and the factory's captured container and business id are ignored.
    val model: BannerViewModel = viewModel(
        key = "banner-$placement",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                BannerViewModel(container, localAd.adslot, placement) as T
        },
    )

    // The model is paused on pause, when the effect leaves composition, and when the model
    // changes.
    LifecycleResumeEffect(model) {
        model.resume()
        onPauseOrDispose { model.pause() }
    }

    // Returning before the frame means a None state takes up no space at all.
    if (model.state == SlotState.None) return

    BannerAdFrame(modifier) {
        when (model.state) {
            is SlotState.Slot -> BannerSdkHost(
                onReady = model::attachHost,
                onDismiss = model::dispose,
                onLoaded = model::clearHost,
                onFailure = model::releaseHost,
            )
            // None has already returned above, so this branch draws nothing.
            SlotState.None -> Unit
        }
    }
}
