/*
 * Resolves per-component styles from the brand style in the composition and applies them to
 * Compose layouts and drawing. ComponentStyleScope provides a copy of the LocalBrandStyle bundle
 * with kind and style-id overrides, so nested componentStyle calls resolve against it.
 * componentStyle turns that bundle, plus a light or dark flag taken from the theme background,
 * into a ComponentStyle. applyComponentStyle chains margin, size limits, shadow, clipping,
 * background, borders and padding, and the drawing helpers read keyed values such as
 * "border.top.width" through string, number, flag, color, fraction and raw.
 */
package app.ui.components

import android.graphics.BlurMaskFilter
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.luminance
import app.model.BrandStyle
import app.ui.LocalBrandStyle
import app.ui.theme.AppTheme
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray

/**
 * The default value is null, so a reader of this local gets no style unless an ancestor provides
 * one.
 */
val LocalComponentStyle = compositionLocalOf { defaultStyle() }

@Composable
fun ComponentStyleScope(
    kindOverride: String? = null,
    styleIdOverride: String? = null,
    content: @Composable () -> Unit,
) {
    // Without a provided bundle, BrandStyle.DEFAULT is the base for the overrides.
    val bundle = LocalBrandStyle.current ?: BrandStyle.DEFAULT
    // Keyed on the bundle and both overrides, so withOverrides runs again only when one of them
    // changes; a nested scope reads the bundle its outer scope provided, so the overrides stack.
    val scopedBundle = remember(bundle, kindOverride, styleIdOverride) {
        bundle.withOverrides(kindOverride, styleIdOverride)
    }
    CompositionLocalProvider(
        LocalBrandStyle provides scopedBundle,
        content = content,
    )
}

/** No component style is provided by default. */
internal fun defaultStyle(): ComponentStyle? = null

/**
 * A full-width separator line. It is hidden for style "none", and on the last
 * item when "separator.hide_last" is set.
 */
@Composable
fun StyledSeparator(style: ComponentStyle, isLast: Boolean) {
    // && binds tighter than ||, so style "none" hides every separator, while hide_last only hides
    // the last one.
    if (style.string("separator.style") == "none" || isLast && style.flag("separator.hide_last")) return
    // The canvas is exactly as tall as the stroke, so the line fills its height.
    val thickness = style.number("separator.width").dp
    Canvas(
        Modifier.fillMaxWidth()
            .padding(
                start = style.number("separator.inset_left").dp,
                top = style.number("separator.space_before").dp,
                end = style.number("separator.inset_right").dp,
                bottom = style.number("separator.space_after").dp,
            )
            .height(thickness),
    ) {
        val strokePx = thickness.toPx()
        // Dash lengths scale with the stroke: a 1dp line at density 2 is 2px, giving 12px dashes
        // with 8px gaps, or 2px dots with 4px gaps.
        val pathEffect = when (style.string("separator.style")) {
            "dashed" -> PathEffect.dashPathEffect(floatArrayOf(strokePx * 6f, strokePx * 4f))
            "dotted" -> PathEffect.dashPathEffect(floatArrayOf(strokePx, strokePx * 2f))
            else -> null
        }
        // A zero width draws nothing, but the canvas and its padding still take up space.
        if (strokePx > 0f) {
            // The line is centred in the canvas height.
            drawLine(
                color = style.color("separator.color"),
                start = Offset(0f, strokePx / 2f),
                end = Offset(size.width, strokePx / 2f),
                strokeWidth = strokePx,
                pathEffect = pathEffect,
            )
        }
    }
}

/**
 * The resolved style of a component [kind], remembered until the brand style,
 * the light or dark mode or one of the arguments changes.
 */
@Composable
fun componentStyle(
    kind: String,
    kindOverride: String = kind,
    styleId: String? = "",
    tokens: Set<String> = emptySet(),
): ComponentStyle {
    val bundle = LocalBrandStyle.current ?: BrandStyle.DEFAULT
    // Dark mode is inferred from the theme background: a luminance under 0.5, such as black at 0,
    // counts as dark.
    val dark = AppTheme.colors.background.luminance() < 0.5f
    return remember(bundle, dark, kind, kindOverride, styleId, tokens) {
        // A null styleId is passed on as an empty string.
        ComponentStyle(bundle.getComponentStyle(kind, kindOverride, styleId.orEmpty(), tokens, dark))
    }
}

// region modifiers & drawing

/**
 * Envelope + decoration for one component root: margin, size (min/max, fill,
 * fixed), corner clipping, background, borders, shadow, and padding. Pass
 * [withPadding] = false to leave the style's padding off.
 * [clipBackground] = false leaves the content unclipped and clips only the
 * background to the shape.
 */
fun Modifier.applyComponentStyle(
    style: ComponentStyle,
    withPadding: Boolean = true,
    clipBackground: Boolean = true,
): Modifier {
    // Margin comes first in the chain, so it sits outside the size limits, shadow, background and
    // borders.
    var m: Modifier = padding(
        start = style.number("margin.left").dp,
        top = style.number("margin.top").dp,
        end = style.number("margin.right").dp,
        bottom = style.number("margin.bottom").dp,
    )
    for (axis in listOf("width", "height")) {
        val minDp = style.number("size.min_$axis").dp
        // A max of 0 or less means no upper limit.
        val maxDp = style.number("size.max_$axis").takeIf { it > 0f }?.dp ?: Dp.Infinity
        // The min and max limits are applied before the fixed or fill mode for the same axis.
        m = if (axis == "width") m.widthIn(minDp, maxDp) else m.heightIn(minDp, maxDp)
        // Any other mode leaves only the min and max limits on that axis.
        when (style.string("size.${axis}_mode")) {
            "fixed" -> m = if (axis == "width") {
                m.width(style.number("size.width").dp)
            } else {
                m.height(style.number("size.height").dp)
            }
            "fill" -> m = if (axis == "width") m.fillMaxWidth() else m.fillMaxHeight()
        }
    }
    // The shadow is drawn before the clip is added, so the shape does not cut it off; drawShadow
    // also draws the rest of the chain on top.
    m = m.drawWithContent { drawShadow(style, this) }
    // Clips everything drawn later in the chain, including content, to the style's shape.
    if (clipBackground) m = m.clip(style.shape())
    // With clipping on, the clip above already bounds the background; with it off, drawBorders
    // clips only the background itself.
    m = m.drawWithContent { drawBorders(style, clipBackground, this) }
    // Content padding is innermost, so the background and borders cover the padded area too.
    return if (withPadding) m.padding(style.contentPadding()) else m
}

/**
 * The outline is rebuilt from the shape at the current size on every draw.
 */
private fun DrawScope.drawShadow(style: ComponentStyle, scope: ContentDrawScope) {
    val outline = style.shape().createOutline(scope.size, scope.layoutDirection, this)
    val path = Path().apply { addOutline(outline) }
    if (style.flag("shadow.enabled")) {
        val canvas = drawContext.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.color("shadow.color")
                .copy(alpha = style.number("shadow.opacity")).toArgb()
            // The blur radius is floored at 0.01, so it stays positive when the blur is 0.
            maskFilter = BlurMaskFilter(
                style.number("shadow.blur").dp.toPx().coerceAtLeast(0.01f),
                BlurMaskFilter.Blur.NORMAL,
            )
        }
        // save and restore limit the offset translation to the shadow path, so later drawing is
        // not shifted.
        canvas.nativeCanvas.save()
        canvas.nativeCanvas.translate(
            style.number("shadow.offset_x").dp.toPx(),
            style.number("shadow.offset_y").dp.toPx(),
        )
        canvas.nativeCanvas.drawPath(path.asAndroidPath(), paint)
        canvas.nativeCanvas.restore()
    }
    // Content is drawn after the shadow, so the shadow sits beneath it.
    scope.drawContent()
}

private fun DrawScope.drawBorders(
    style: ComponentStyle,
    clipped: Boolean,
    scope: ContentDrawScope,
) {
    val outline = style.shape().createOutline(scope.size, scope.layoutDirection, this)
    // When clipped, the clip modifier already bounds drawing; otherwise only the background is
    // clipped here and the content stays unclipped.
    if (clipped) {
        drawBackground(style)
    } else {
        clipPath(Path().apply { addOutline(outline) }, clipOp = ClipOp.Intersect) {
            drawBackground(style)
        }
    }
    // Draw order is background, then content, then borders on top.
    scope.drawContent()
    // Each side strokes the outline clipped to the triangle from the centre to
    // that side's two corners; the stroke is doubled because its outer half is
    // clipped away.
    listOf("top", "right", "bottom", "left").forEachIndexed { i, side ->
        val borderStyle = style.string("border.$side.style")
        val width = style.number("border.$side.width").dp.toPx()
        // A side with style "none" or a non-positive width is skipped.
        if (borderStyle == "none" || width <= 0f) return@forEachIndexed
        val tip = Path().apply {
            moveTo(size.width / 2f, size.height / 2f)
            val corners = listOf(
                Offset.Zero,
                Offset(size.width, 0f),
                Offset(size.width, size.height),
                Offset(0f, size.height),
            )
            // Side i uses corners i and i+1: top (0) uses (0,0) and (w,0), and left (3) wraps back
            // to corners[0] through the modulo.
            lineTo(corners[i].x, corners[i].y)
            lineTo(corners[(i + 1) % 4].x, corners[(i + 1) % 4].y)
            close()
        }
        val pathEffect = when (borderStyle) {
            "dashed" -> PathEffect.dashPathEffect(floatArrayOf(width * 6f, width * 4f), 0f)
            "dotted" -> PathEffect.dashPathEffect(floatArrayOf(width, width * 2f), 0f)
            else -> null
        }
        // For a 2px border the stroke is 4px wide, centred on the outline, so 2px of it lies
        // inside the shape.
        clipPath(tip, clipOp = ClipOp.Intersect) {
            drawOutline(
                outline = outline,
                color = style.color("border.$side.color"),
                style = Stroke(width = width * 2f, pathEffect = pathEffect),
            )
        }
    }
}

fun DrawScope.drawBackground(style: ComponentStyle) {
    // The opacity defaults to fully opaque; a background kind other than solid, linear or radial
    // draws nothing.
    val alpha = style.fraction("background.opacity", 1f)
    when (val kind = style.string("background.kind")) {
        "solid" -> drawRect(
            color = style.color("background.color"),
            alpha = alpha,
        )
        "linear", "radial" -> {
            // A stops value that is not an array, or has fewer than two entries, draws no
            // gradient.
            val stops = (style.raw("background.stops") as? JSONArray)
                ?.takeIf { it.length() >= 2 } ?: return
            // Each stop becomes a position and colour pair; parseColor throws
            // IllegalArgumentException on a colour string it cannot read.
            val colorStops = Array(stops.length()) { i ->
                val stop = stops.getJSONObject(i)
                stop.getDouble("position").toFloat() to
                    Color(AndroidColor.parseColor(stop.getString("color")))
            }
            if (kind == "linear") {
                // The angle is in degrees: 0 points right, and 90 points down because y grows
                // downward.
                val angle = Math.toRadians(style.number("background.angle").toDouble())
                val dir = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                // Half the box's extent along the direction, so the gradient spans the box: for
                // 200x100 at 0 degrees half is 100, from (0,50) to (200,50); at 90 degrees half is
                // 50, from (100,0) to (100,100).
                val half = (abs(dir.x) * size.width + abs(dir.y) * size.height) / 2f
                drawRect(
                    brush = Brush.linearGradient(
                        colorStops = *colorStops,
                        start = center - dir * half,
                        end = center + dir * half,
                    ),
                    alpha = alpha,
                )
            } else {
                // Radial gradient through a native shader scaled and moved to the bounds.
                val shader = RadialGradient(
                    0f, 0f, 1f,
                    colorStops.map { it.second.toArgb() }.toIntArray(),
                    colorStops.map { it.first }.toFloatArray(),
                    Shader.TileMode.CLAMP,
                ).apply {
                    // The unit-radius gradient is scaled first and then moved; for a 200x100 box
                    // with the defaults it becomes an ellipse with radii 140 and 70 centred at
                    // (100,50).
                    setLocalMatrix(Matrix().apply {
                        setScale(
                            (size.width * style.fraction("background.radius", 0.7f)).coerceAtLeast(1f),
                            (size.height * style.fraction("background.radius", 0.7f)).coerceAtLeast(1f),
                        )
                        postTranslate(
                            size.width * style.fraction("background.center_x", 0.5f),
                            size.height * style.fraction("background.center_y", 0.5f),
                        )
                    })
                }
                // Drawn on the native canvas with an Android Paint, so the opacity is converted to
                // 0-255: 0.5 becomes 128.
                drawContext.canvas.nativeCanvas.drawRect(
                    0f, 0f, size.width, size.height,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.shader = shader
                        this.alpha = (alpha * 255).roundToInt()
                    },
                )
            }
        }
    }
}

// endregion
