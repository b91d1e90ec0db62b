/*
 * Shows short transient messages from a NotifyState, either in a top-centered Popup or inline at
 * the caller's place in the layout. AppMessageHost reads the current message and count, starts a
 * two-second timer keyed on both, and then calls dismissIfCount with the count it captured. While
 * state.isVisible is true, only a host called with overlay = true draws anything. In that mode
 * each new count replays a fade and slide in. Otherwise the inline host animates with
 * AnimatedVisibility. LocalAppMessage passes the NotifyState down the tree and throws if no value
 * was provided.
 */
package app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.ui.theme.AppTheme
import app.ui.theme.Motion
import app.ui.theme.NeutralColors
import app.ui.theme.SizeTokens
import app.ui.theme.ThemeLocals
import kotlinx.coroutines.delay

/**
 * 统一消息提示入口（轻提示）。
 * - 叠加宿主：顶部居中的 Popup，淡入并下移到位
 * - 自动 2s 消失
 * - 可访问性：polite 实时区
 */
@Composable
fun AppMessageHost(
    state: NotifyState,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
) {
    // 叠加层开启时，只有叠加宿主负责显示
    if (state.isVisible && !overlay) return

    // Both values are read once per composition, so the timer and the pill below work on the same
    // snapshot.
    val message = state.message
    val count = state.currentCount

    // 自动 2s 消失（仅基于当前冻结下来的 message+count）
    LaunchedEffect(message, count) {
        // A null message starts no timer. A new message or count restarts the effect and cancels
        // the pending delay, so each timer only ever dismisses the count it started with.
        if (message != null) {
            delay(2000)
            state.dismissIfCount(count)
        }
    }

    // Only an overlay host reaches this branch, because a non-overlay host already returned at the
    // top while isVisible is true.
    if (state.isVisible) {
        // 叠加窗口：仅当有消息时渲染内容
        if (message != null) {
            // The popup cannot take focus and ignores back presses and outside clicks, so it never
            // steals input from the screen below.
            Popup(
                alignment = Alignment.TopCenter,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                // 用 count 作为 key：同文消息每次触发都会重新播放入场动画
                key(count) {
                    // Because remember sits inside key(count), each new count gets a fresh
                    // Animatable that starts at 0.
                    val alpha = remember { Animatable(0f) }
                    // 轻动效锁：减弱动效关闭时直接呈现终态（无淡入/位移）
                    val animate = Motion.isAnimationsEnabled
                    // The Unit key runs the fade once for each entry of the key block, over 180
                    // ms.
                    LaunchedEffect(Unit) {
                        alpha.animateTo(1f, tween(180, easing = Motion.easeOut))
                    }
                    IncomeNoticePill(
                        message = message,
                        modifier = Modifier
                            .statusBarsPadding()
                            .padding(top = 6.dp)
                            .graphicsLayer {
                                // At alpha 0.5, translationY is -24dp × 0.5 = -12dp in pixels, so
                                // the pill drops into place from 24dp above. With animations off,
                                // the layer stays at alpha 1 and offset 0 even while the
                                // Animatable runs.
                                this.alpha = if (animate) alpha.value else 1f
                                translationY =
                                    if (animate) (-24.dp.toPx() * (1f - alpha.value)) else 0f
                            },
                    )
                }
            }
        }
        // This return keeps the overlay host from also drawing the inline pill.
        return
    }

    // 叠加层未开启时在页内显示；保留最后一条文字供退场动画使用
    val shown = remember { mutableStateOf("") }
    // This is written during composition. When message becomes null, shown keeps the last text so
    // the exit fade still has something to show.
    if (message != null) shown.value = message
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Entry slides up from a quarter of the pill's height. A 40px pill starts 10px below its
        // final spot.
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn(tween(180)) + slideInVertically(tween(180)) { it / 4 },
            exit = fadeOut(tween(180)),
        ) {
            MessagePill(
                message = shown.value,
                modifier = Modifier.padding(top = SizeTokens.spaceS, bottom = 96.dp),
            )
        }
    }
}

@Composable
fun IncomeNoticePill(
    message: String,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Blends accent at 18% over surface into a single color for the pill background.
    val bg = colors.accent.copy(alpha = 0.18f).compositeOver(colors.surface)
    AppText(
        text = message,
        modifier = modifier
            .padding(horizontal = 20.dp)
            .widthIn(max = 300.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .background(bg, RoundedCornerShape(SizeTokens.pillRadius))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = colors.onSurface,
        textAlign = TextAlign.Center,
        style = AppTheme.type.body.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
        ),
    )
}

/** 叠加层 pill 的统一底色（92% 不透明度的墨色）。 */
private val overlayColor = NeutralColors.ink.copy(alpha = 0.92f)

/**
 * 叠加层 pill 的统一 shell 底层：底色 + 高对比时 1dp 边线。
 */
@Composable
internal fun Modifier.overlayPill(shape: Shape): Modifier =
    background(overlayColor, shape).then(
        if (ThemeLocals.highContrast.current) {
            // The outline is added only when the high-contrast local is true. Otherwise the shell
            // is just the ink fill.
            Modifier.border(1.dp, AppTheme.colors.outline, shape)
        } else Modifier
    )

/**
 * Inline pill: paper-colored text on the ink shell, cut off with an ellipsis after three lines.
 */
@Composable
private fun MessagePill(
    message: String,
    modifier: Modifier,
) {
    // 轻提示：墨色深底，最多 3 行（pillRadius 圆角）
    AppText(
        text = message,
        modifier = modifier
            .padding(horizontal = SizeTokens.spaceL)
            .widthIn(max = 300.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .overlayPill(RoundedCornerShape(SizeTokens.pillRadius))
            .padding(horizontal = SizeTokens.spaceM, vertical = SizeTokens.spaceSm),
        color = NeutralColors.paper,
        textAlign = TextAlign.Center,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        style = AppTheme.type.body,
    )
}

/**
 * Because the default throws, reading this without a provider fails at composition time instead of
 * falling back to a default state.
 */
val LocalAppMessage =
    staticCompositionLocalOf<NotifyState> {
        error("LocalAppMessage 未提供：请在根 Composable 里包一层 AppMessageHost")
    }
