/*
 * Builds a 24dp coin vector icon from named paths and colors held in MascotArt. The layers are
 * drawn in order: rim, face, bean, then an unfilled crease stroke. Each fill is a diagonal
 * gradient from linearMascot. getValue throws if a path or color name is missing.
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

fun buildCoinIcon(): ImageVector {
    val colors = MascotArt.colors
    val paths = MascotArt.paths
    // The viewport matches the 24dp size, so path coordinates map one to one onto dp.
    return ImageVector.Builder("Coin", 24.dp, 24.dp, 24f, 24f).apply {
        // The rim uses three stops, from light through mid to dark.
        addPath(
            pathData = addPathNodes(paths.getValue("rim")),
            fill = linearMascot(colors, "rim_light", "rim", "rim_dark"),
            stroke = SolidColor(colors.getValue("rim_dark")),
            strokeLineWidth = 0.5f,
        )
        addPath(
            pathData = addPathNodes(paths.getValue("face")),
            fill = linearMascot(colors, "face_light", "face_dark"),
            stroke = SolidColor(colors.getValue("rim_light")),
            strokeLineWidth = 0.7f,
        )
        addPath(
            pathData = addPathNodes(paths.getValue("bean")),
            fill = linearMascot(colors, "bean_light", "bean_dark"),
            stroke = SolidColor(colors.getValue("engraving")),
            strokeLineWidth = 0.5f,
            strokeLineJoin = StrokeJoin.Round,
        )
        // The crease has no fill, only a round-capped line drawn over the bean.
        addPath(
            pathData = addPathNodes(paths.getValue("crease")),
            stroke = SolidColor(colors.getValue("engraving")),
            strokeLineWidth = 0.65f,
            strokeLineCap = StrokeCap.Round,
        )
    }.build()
}

/** Diagonal linear gradient across the 24x24 viewport, using the named colors in order. */
fun linearMascot(
    colors: Map<String, Color>,
    vararg names: String,
): Brush = Brush.linearGradient(
    names.map { colors.getValue(it) },
    start = Offset(4f, 3f),
    end = Offset(20f, 22f),
)
