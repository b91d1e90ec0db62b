/*
 * Collects the app's text styles in one immutable value: 27 stored styles, plus read-only aliases
 * that map further names onto those styles. A composable helper lets the component style in scope,
 * if one is present, replace any style before use.
 */
package app.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import app.ui.components.LocalComponentStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * As a data class, equals, hashCode and copy cover only the 27 constructor styles. The aliases
 * below are getters, so copying with a new stored style also changes every alias that reads it.
 */
data class AppTypography(
    val display: TextStyle,
    val h1: TextStyle,
    val h2: TextStyle,
    val h3: TextStyle,
    val section: TextStyle,
    val body: TextStyle,
    val read: TextStyle,
    val readBody: TextStyle,
    val cap: TextStyle,
    val overline: TextStyle,
    val micro: TextStyle,
    val heroNum: TextStyle,
    val heroInput: TextStyle,
    val headline: TextStyle,
    val bodyCopy: TextStyle,
    val label: TextStyle,
    val buttonLg: TextStyle,
    val buttonMd: TextStyle,
    val buttonSm: TextStyle,
    val buttonXs: TextStyle,
    val tab: TextStyle,
    val filter: TextStyle,
    val segment: TextStyle,
    val dialogTitle: TextStyle,
    val emptyTitle: TextStyle,
    val price: TextStyle,
    val articleTitle: TextStyle,
) {
    // Other names screens read for the same roles.
    val bodyStyle: TextStyle get() = body
    val bodyMedium: TextStyle get() = body
    val bodyText: TextStyle get() = body
    /**
     * bodyLarge reads the longer-form read style, not body.
     */
    val bodyLarge: TextStyle get() = read
    /**
     * Builds a new style on every read: body with only the weight raised to SemiBold, so it
     * follows any change to body.
     */
    val bodyStrong: TextStyle get() = body.copy(fontWeight = FontWeight.SemiBold)
    /**
     * Both point at bodyStrong, so they stay in step with it.
     */
    val bodyEmphasis: TextStyle get() = bodyStrong
    val emphasis: TextStyle get() = bodyStrong
    val caption: TextStyle get() = cap
    val captionStyle: TextStyle get() = cap
    val bodySmall: TextStyle get() = cap
    val bodyS: TextStyle get() = cap
    val small: TextStyle get() = cap
    val compactText: TextStyle get() = cap
    val detail: TextStyle get() = cap
    val hint: TextStyle get() = cap
    val noteStyle: TextStyle get() = cap
    val footnote: TextStyle get() = cap
    val placeholder: TextStyle get() = cap
    /**
     * Names for text smaller than captions go to micro rather than cap.
     */
    val captionSmall: TextStyle get() = micro
    val footnoteSecond: TextStyle get() = micro
    val title: TextStyle get() = h3
    val titleStyle: TextStyle get() = h3
    val titleSmall: TextStyle get() = h3
    val cardTitle: TextStyle get() = h3
    val titleMedium: TextStyle get() = section
    val sectionTitle: TextStyle get() = section
    val heading: TextStyle get() = section
    val highlight: TextStyle get() = section
    val value: TextStyle get() = section
    val titleLarge: TextStyle get() = h2
    val headlineSmall: TextStyle get() = h2
    val hBig: TextStyle get() = h1
    val hero: TextStyle get() = heroNum
    val numberLarge: TextStyle get() = heroNum
    val amount: TextStyle get() = price
    val amountStyle: TextStyle get() = price
    val number: TextStyle get() = price
    val numberStyle: TextStyle get() = price
    val numberMedium: TextStyle get() = price
    val subtitle: TextStyle get() = label
    val labelStyle: TextStyle get() = label
    val labelMedium: TextStyle get() = label
    val priceUnit: TextStyle get() = label
    /**
     * labelSmall uses the filter style and labelLarge the large button style, not label.
     */
    val labelSmall: TextStyle get() = filter
    val labelLarge: TextStyle get() = buttonLg
}

/** The style with the text colour, size and weight of the component style in scope, if any. */
@Composable
fun resolvedTextStyle(style: TextStyle): TextStyle = LocalComponentStyle.current?.textStyle(style) ?: style
