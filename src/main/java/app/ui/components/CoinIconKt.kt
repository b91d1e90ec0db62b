/*
 * Builds a 24×24 coin ImageVector from named path strings and colors in MascotArt. It stacks four
 * layers in draw order: rim, face, bean and crease, so each later layer paints over the earlier
 * ones. createGradientBrush turns an ordered list of color keys into a diagonal gradient for the
 * three filled layers. The crease is stroke-only. A key missing from either map makes getValue
 * throw while the icon is being built.
 */
package app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import app.ui.theme.MascotArt

// Linear gradient through the colors of the given keys (top-left to bottom-right)
fun createGradientBrush(colors: Map<String, Color>, vararg keys: String): Brush {
    // getValue throws NoSuchElementException for an absent key instead of yielding null. The order
    // of keys sets the order of the gradient colors, which are spread evenly; for example, three
    // keys land at 0, 0.5 and 1.
    val colorList = keys.map { colors.getValue(it) }
    // Start and end are fixed points rather than taken from each path's bounds, so every filled
    // layer shares the same diagonal direction.
    return Brush.linearGradient(
        colors = colorList,
        start = Offset(4f, 3f),
        end = Offset(20f, 22f)
    )
}
/**
 * Each call reads MascotArt and assembles a new vector from scratch.
 */
fun createCoinIcon(): ImageVector {
    val colors = MascotArt.colors
    val paths = MascotArt.paths

    // Paths render in the order they are added, so the rim sits at the bottom and the crease on
    // top.
    return ImageVector.Builder(
        name = "Coin",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // 外沿（带渐变）
        addPath(
            pathData = addPathNodes(paths.getValue("rim")),
            fill = createGradientBrush(colors, "rim_light", "rim", "rim_dark"),
            stroke = SolidColor(colors.getValue("rim_dark")),
            strokeLineWidth = 0.5f
        )

        // 正面（带渐变：浅→暗）
        addPath(
            pathData = addPathNodes(paths.getValue("face")),
            fill = createGradientBrush(colors, "face_light", "face_dark"),
            stroke = SolidColor(colors.getValue("rim_light")),
            strokeLineWidth = 0.7f
        )

        // bean
        addPath(
            pathData = addPathNodes(paths.getValue("bean")),
            fill = createGradientBrush(colors, "bean_light", "bean_dark"),
            stroke = SolidColor(colors.getValue("engraving")),
            strokeLineWidth = 0.5f,
            strokeLineJoin = StrokeJoin.Round
        )

        // 折痕（刻痕线效果）
        addPath(
            pathData = addPathNodes(paths.getValue("crease")),
            stroke = SolidColor(colors.getValue("engraving")),
            strokeLineWidth = 0.65f,
            strokeLineCap = StrokeCap.Round
        )
    }.build()
}
