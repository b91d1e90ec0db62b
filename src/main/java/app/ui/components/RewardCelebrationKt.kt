/*
 * Shows a coin-reward celebration popup above the screen, fed by a stream of reward credits.
 * RewardCelebrationHost collects credits into a queue, and a single consumer coroutine batches
 * them into one entry of label and total. It waits until the screen is in the foreground before
 * showing an entry, and clears it after the entry has been visible long enough. RewardCelebration
 * draws one frame of the animation from a 0–1 progress value, so the host only needs to drive that
 * value over 4 seconds.
 */
package app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.material3.Icon
import app.config.CurrencyUnit
import app.model.AdDisplayConfig
import app.reward.CoinCredit
import app.startup.AppContainer
import app.ui.theme.AppTheme
import app.ui.theme.MascotArt
import app.ui.theme.Motion
import app.ui.theme.NeutralColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun RewardCelebrationHost(
    container: AppContainer,
    key: String?,
) {
    // The session version, only used as a restart key below: when a session is saved or dropped, the
    // entry, the burst counter and the collecting effect all start over, so any queued credits are dropped.
    val completed by container.storage.sessionVersion.collectAsStateWithLifecycle()
    val updateRunning by container.eventLog.exclusiveLocked.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    // A true value from the event log's flow hides the celebration just as going below STARTED
    // does.
    val foreground = lifecycleState.isAtLeast(Lifecycle.State.STARTED) && !updateRunning
    // The coroutine below outlives recompositions, so it reads the latest foreground value through
    // this holder, observed with snapshotFlow, without being restarted.
    val foregroundFlag = rememberUpdatedState(foreground)
    val entry = remember(key, completed) { mutableStateOf<Pair<String, Long>?>(null) }
    val burst = remember(key, completed) { mutableIntStateOf(0) }

    LaunchedEffect(container, key, completed) {
        if (key == null) return@LaunchedEffect
        val queue = mutableListOf<CoinCredit>()
        var consumer: Job? = null
        container.receiptLedger.eventFlow.collect { credit ->
            queue += credit
            // Only one consumer runs at a time, and credits that arrive while it is busy just join
            // the queue. The consumer exits only when it finds the queue empty, so the next credit
            // starts a new one.
            if (consumer?.isActive != true) {
                consumer = launch {
                    while (true) {
                        if (queue.isEmpty()) break
                        delay(AdDisplayConfig.adRecoveryGraceMs)
                        snapshotFlow { foregroundFlag.value }.first { it }
                        // Drains the whole queue into one entry, so credits that build up during
                        // the delay or during a display show together. For example, credits of 5
                        // and 10 become the fallback label with total 15.
                        val pending = queue.toList()
                        queue.clear()
                        // A label is kept only when exactly one credit is pending; a null label or
                        // a batch falls back to the fixed text.
                        val singleReason = pending.singleOrNull()?.label
                        val label = singleReason ?: "奖励到账"
                        entry.value = label to pending.sumOf { it.amount.toLong() }
                        // Bumping the counter changes the key around the popup content, so the
                        // animation restarts from 0 even if the entry text is unchanged.
                        burst.intValue += 1
                        snapshotFlow { foregroundFlag.value }.first { it }
                        // Keep the entry until it has stayed in the foreground for 4 s without interruption.
                        while (withTimeoutOrNull(4_000) {
                                snapshotFlow { foregroundFlag.value }.first { !it }
                            } != null) {
                            snapshotFlow { foregroundFlag.value }.first { it }
                        }
                        entry.value = null
                    }
                }
            }
        }
    }

    val activeEntry = entry.value
    // The entry survives going to the background, but the popup leaves composition, so on return
    // the keyed content and its Animatable are created again and play from 0.
    if (foreground && activeEntry != null) {
        Popup(
            alignment = Alignment.Center,
            properties = PopupProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                focusable = false,
            ),
        ) {
            key(burst.intValue) {
                val animation = remember { Animatable(0f) }
                // When animations are off, progress stays at 0.45. That is full alpha, scale 1 and
                // no drift, with the burst already finished and faded out.
                val animated = Motion.isAnimationsEnabled
                LaunchedEffect(Unit) {
                    animation.animateTo(
                        1f,
                        animationSpec = tween(durationMillis = 4_000, easing = LinearEasing),
                    )
                }
                RewardCelebration(
                    label = activeEntry.first,
                    amount = activeEntry.second,
                    progress = if (animated) animation.value else 0.45f,
                )
            }
        }
    }
}

@Composable
fun RewardCelebration(
    label: String,
    amount: Long,
    progress: Float = 0.45f,
) {
    // Map.getValue throws if the palette has no "rim" entry.
    val rim = MascotArt.colors.getValue("rim")
    val value = progress.coerceIn(0f, 1f)
    // Fades in over the first 8% and out over the last 18%. At 0.04 alpha is 0.5, at 0.91 it is
    // (1−0.91)/0.18 = 0.5, and in between it is capped at 1.
    val alpha =
        minOf(1f, value / 0.08f, (1f - value) / 0.18f).coerceAtLeast(0f)
    // Pops the icon from 0.45 to 1.15 by progress 0.12, then settles to 1.0 by 0.22. At 0.06 the
    // scale is 0.45 + 0.5·0.7 = 0.8.
    val scale =
        when {
            value < 0.12f -> 0.45f + value / 0.12f * 0.7f
            value < 0.22f -> 1.15f - (value - 0.12f) / 0.10f * 0.15f
            else -> 1f
        }
    Column(
        Modifier.widthIn(max = 300.dp).padding(16.dp).graphicsLayer {
            this.alpha = alpha
            // Drifts the whole column up, from 0 at progress 0.78 to −24 dp at 1.0.
            translationY = -24.dp.toPx() * ((value - 0.78f) / 0.22f).coerceIn(0f, 1f)
        }.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(164.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // The ring and dots run their full course in the first 45% of progress and fade
                // out as they expand.
                val burstProgress = (value / 0.45f).coerceIn(0f, 1f)
                val fade = 1f - burstProgress
                drawCircle(
                    color = rim.copy(alpha = 0.16f * fade),
                    radius = size.minDimension * (0.25f + burstProgress * 0.22f),
                    style = Stroke(width = 3.dp.toPx()),
                )
                // Twelve dots spaced π/6 apart (30°) move outward from 0.18 to 0.47 of the
                // canvas's smaller side. Their radii cycle through 2, 3 and 4 dp.
                repeat(12) { index ->
                    val radians = Math.PI * index / 6f
                    val radius = size.minDimension * (0.18f + burstProgress * 0.29f)
                    drawCircle(
                        color = rim.copy(alpha = fade),
                        radius = (2 + index % 3).dp.toPx(),
                        center = center + Offset(
                            kotlin.math.cos(radians).toFloat() * radius,
                            kotlin.math.sin(radians).toFloat() * radius,
                        ),
                    )
                }
            }
            Icon(
                imageVector = AppIcons.rewardIcon,
                contentDescription = null,
                modifier = Modifier.size(76.dp).graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Starts tilted −18° and turns upright by progress 0.20.
                    rotationZ = (1f - (value / 0.20f).coerceAtMost(1f)) * -18f
                },
                tint = Color.Unspecified,
            )
        }
        // Gives text such as "label  +15 unit", with two spaces before the plus sign.
        Text(
            "$label  +${formatPlain(amount)} ${CurrencyUnit.symbol()}",
            modifier = Modifier.overlayPill(RoundedCornerShape(50.dp)).padding(
                horizontal = 20.dp,
                vertical = 12.dp,
            ),
            color = NeutralColors.paper,
            style = AppTheme.type.bodyStyle,
            textAlign = TextAlign.Center,
        )
    }
}
