/*
 * Defines the named text styles as a map built once at class load. Several names share identical
 * numbers, and because TextStyle2 compares by value, those entries are equal. defaultTypography
 * turns the map into the AppTypography the theme provides.
 */
package app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.theme.AppTypography
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt

object Typography {
    // Line height exceeds size in every entry, for example body at 14 with a line height of 24, a
    // gap of 10. Tracking is negative only for display, the hero styles, headline, dialogTitle,
    // price and articleTitle.
    val textStyles: Map<String, TextStyle2> = mapOf(
        "display" to TextStyle2(34.0f, 38.0f, 700, -0.025f),
        "h1" to TextStyle2(28.0f, 36.0f, 700, 0.0f),
        "h2" to TextStyle2(20.0f, 28.0f, 700, 0.01f),
        "h3" to TextStyle2(14.5f, 20.0f, 600, 0.0f),
        "section" to TextStyle2(16.0f, 22.0f, 700, 0.01f),
        "body" to TextStyle2(14.0f, 24.0f, 400, 0.0f),
        "read" to TextStyle2(16.0f, 29.0f, 400, 0.0f),
        "readBody" to TextStyle2(14.0f, 24.0f, 400, 0.0f),
        "cap" to TextStyle2(11.5f, 18.0f, 400, 0.0f),
        "overline" to TextStyle2(9.5f, 14.0f, 600, 0.0f),
        "micro" to TextStyle2(11.0f, 16.0f, 400, 0.0f),
        "heroNum" to TextStyle2(34.0f, 38.0f, 700, -0.025f),
        "heroInput" to TextStyle2(34.0f, 38.0f, 700, -0.025f),
        "headline" to TextStyle2(20.0f, 28.0f, 700, -0.01f),
        "bodyCopy" to TextStyle2(14.0f, 24.0f, 400, 0.0f),
        "label" to TextStyle2(13.0f, 18.0f, 500, 0.0f),
        "buttonLg" to TextStyle2(14.0f, 20.0f, 700, 0.0f),
        "buttonMd" to TextStyle2(13.0f, 18.0f, 700, 0.0f),
        "buttonSm" to TextStyle2(12.0f, 17.0f, 700, 0.0f),
        "buttonXs" to TextStyle2(12.0f, 16.0f, 700, 0.0f),
        "tab" to TextStyle2(10.0f, 14.0f, 600, 0.0f),
        "filter" to TextStyle2(11.5f, 16.0f, 600, 0.0f),
        "segment" to TextStyle2(12.0f, 16.0f, 600, 0.0f),
        "dialogTitle" to TextStyle2(20.0f, 28.0f, 700, -0.01f),
        "emptyTitle" to TextStyle2(16.0f, 22.0f, 700, 0.0f),
        "price" to TextStyle2(24.0f, 30.0f, 700, -0.02f),
        "articleTitle" to TextStyle2(26.0f, 38.0f, 700, -0.015f),
    )

    /** Size and line height in sp, the numeric weight, and tracking in em. */
    fun toTextStyle(token: TextStyle2): TextStyle = TextStyle(
        fontSize = token.size.sp,
        lineHeight = token.lineHeight.sp,
        fontWeight = FontWeight(token.weight),
        letterSpacing = token.tracking.em,
    )

    /** One TextStyle per role of textStyles; getValue throws for a role the map lacks. */
    fun defaultTypography(): AppTypography {
        fun style(name: String): TextStyle = toTextStyle(textStyles.getValue(name))
        return AppTypography(
            display = style("display"),
            h1 = style("h1"),
            h2 = style("h2"),
            h3 = style("h3"),
            section = style("section"),
            body = style("body"),
            read = style("read"),
            readBody = style("readBody"),
            cap = style("cap"),
            overline = style("overline"),
            micro = style("micro"),
            heroNum = style("heroNum"),
            heroInput = style("heroInput"),
            headline = style("headline"),
            bodyCopy = style("bodyCopy"),
            label = style("label"),
            buttonLg = style("buttonLg"),
            buttonMd = style("buttonMd"),
            buttonSm = style("buttonSm"),
            buttonXs = style("buttonXs"),
            tab = style("tab"),
            filter = style("filter"),
            segment = style("segment"),
            dialogTitle = style("dialogTitle"),
            emptyTitle = style("emptyTitle"),
            price = style("price"),
            articleTitle = style("articleTitle"),
        )
    }
}

/** Keeps a one-line text's box exactly [lineHeight] tall, whatever the font's own metrics. */
fun Modifier.fixedLineHeight(lineHeight: TextUnit): Modifier = layout { measurable, constraints ->
    val height = lineHeight.toPx().roundToInt()
    val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
    layout(placeable.width, height) { placeable.place(0, 0) }
}
