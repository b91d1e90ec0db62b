/*
 * Supplies Compose helpers for pages that show ads: a configuration local, a lazy column whose
 * content runs in NativeListScope, a layout that stacks a banner and tabs in either order, and a
 * native ad block for a page. PageNativeAd reads LocalAdConfig and the ad state flow, picks the
 * first showable native slot, and hands it to NativeAdArea. A flag keyed to the page and slot, set
 * when the ad is dismissed or on a false playback result, stops later recompositions from
 * rendering that slot.
 */
package app.ui.components

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.model.AdDecider
import app.model.AdType
import app.model.SlotState
import app.ui.LocalAppTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Forwards every parameter to LazyColumn unchanged, so defaults match LazyColumn's own.
 */
@Composable
fun AdLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical = if (!reverseLayout) Arrangement.Top else Arrangement.Bottom,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    userScrollEnabled: Boolean = true,
    content: NativeListScope.() -> Unit
) {
    LazyColumn(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        reverseLayout = reverseLayout,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = horizontalAlignment,
        flingBehavior = flingBehavior,
        userScrollEnabled = userScrollEnabled
    ) {
        // The LazyListScope receiver is wrapped once per content build, and the caller's content
        // runs against the wrapper.
        NativeListScope(this).content()
    }
}

@Composable
fun BannerTabOrder(
    position: String,
    banner: @Composable () -> Unit,
    tabs: @Composable () -> Unit
) {
    // Keyed on position because the policy captures it; a new position builds a new policy.
    val layoutPolicy = remember(position) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Dropping minHeight lets each child take its natural height instead of being
                // stretched to the parent's minimum.
                val looseConstraints = constraints.copy(minHeight = 0)
                val placeables = measurables.map { it.measure(looseConstraints) }
                val width = placeables.maxOfOrNull { it.width } ?: 0
                // The height is the children's heights added together, then clamped to the
                // constraints. For example, a 50px banner and 48px tabs give 98.
                val height = placeables.sumOf { it.height }
                return layout(constraints.constrainWidth(width), constraints.constrainHeight(height)) {
                    // Index 1 always exists because the Layout below emits exactly two boxes,
                    // banner first. With "below_tabs", the 48px tabs sit at y=0 and the banner at
                    // y=48.
                    val ordered = if (position == "below_tabs") listOf(placeables[1], placeables[0]) else placeables
                    var y = 0
                    ordered.forEach { placeable ->
                        placeable.placeRelative(0, y)
                        y += placeable.height
                    }
                }
            }
        }
    }
    Layout(
        content = {
            // 用 Box 包裹，内部子项默认在 TopStart
            Box(contentAlignment = Alignment.TopStart) { banner() }
            Box(contentAlignment = Alignment.TopStart) { tabs() }
        },
        measurePolicy = layoutPolicy
    )
}

@Composable
fun PageNativeAd() {
    val config = LocalAdConfig.current
    val position = config.adslot

    // Blank positions and the two listed positions never show a page native ad.
    if (position.isBlank() || setOf("article", "shop_product").contains(position)) return

    val appServices = LocalAppTheme.current
    val adState by appServices.rewardProcessor.config.collectAsStateWithLifecycle()
    if (adState.adsDisabled || !adState.isPageAllowed(AdType.NATIVE, position)) return

    // A null result means no slot qualifies, so nothing is emitted.
    val slot = AdDecider.findFirstShowable(
        adState.getSlotsOfType(AdType.NATIVE),
        appServices.storage,
        adState.strategy,
        false
    ) ?: return

    // Allowed only while the reward processor presents this page instance in the foreground
    val presentationAllowed = remember(appServices, config) {
        {
            // This runs at each call rather than at composition, so it reflects the processor's
            // current page and showing state.
            appServices.rewardProcessor.instanceId == config.context &&
                appServices.rewardProcessor.isForeground
        }
    }
    val pos = slot.copy(
        pageCode = position,
        pageInstance = config.context,
        presentationAllowed = presentationAllowed,
        scene = "page_native"
    )

    // A different page code or slot gets a fresh flag, so another slot can render even after this
    // one has set it.
    var isVisible by remember(config.context, pos.platformCode, pos.code) { mutableStateOf(false) }
    if (isVisible) return

    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    var job by remember { mutableStateOf<Job?>(null) }

    NativeAdArea(
        area = SlotState.Slot(pos),
        onReady = { view ->
            job?.cancel()
            job = scope.launch {
                val processor = appServices.payHandler
                // A false result sets the same flag as an impression, so this slot is no longer
                // emitted.
                if (!processor.playAdSequence(pos, view)) {
                    isVisible = true
                }
            }
        },
        onDismiss = { isVisible = true },
        onRelease = { job?.cancel() }
    )
}
