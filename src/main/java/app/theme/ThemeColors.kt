/*
 * Builds the app colour scheme for a brand in light or dark mode. The built-in light or dark
 * AppColors is the starting point, and the listed fields are replaced by colours read by key from
 * the brand palette and from a semantic status map. Each value is a hex string with a leading
 * character, which one of two helpers parses the same way into an opaque Color. A missing key or a
 * non-hex value throws, so every listed key must exist.
 */
package app.theme

import androidx.compose.ui.graphics.Color
import app.model.BrandStyle
import app.ui.theme.AppColors

fun BrandStyle.buildColorScheme(
    isDark: Boolean,
): AppColors {
    val palette = getColorsFor(isDark)
    // The status map is read only for reward, success, warning and danger; every other key comes
    // from palette.
    val status = loadSemanticColors(isDark)
    // Any AppColors field not named in the copy below keeps this base value.
    val base = if (isDark) AppColors.dark() else AppColors.light()
    // Some keys feed more than one field: emphasis sets emphasis and accent, divider sets divider
    // and border, and surface_muted sets both surface fields. button_text sets onEmphasis and
    // onSecondary, and button_background sets secondary and buttonBackground.
    return base.copy(
        primary = parseHexColor(palette, "primary"),
        emphasis = parseHexColor(palette, "emphasis"),
        accent = parseHexColor(palette, "emphasis"),
        selection = parseHexColor(palette, "selection_background"),
        onEmphasis = parseHexColor(palette, "button_text"),
        secondary = parseHexColor(palette, "button_background"),
        onSecondary = parseHexColor(palette, "button_text"),
        background = parseHexColor(palette, "background"),
        surface = parseHexColor(palette, "surface"),
        surfaceMuted = parseHexColor(palette, "surface_muted"),
        surfaceVariant = parseHexColor(palette, "surface_muted"),
        text = parseHexColor(palette, "text"),
        title = parseHexColor(palette, "title"),
        subtitle = parseHexColor(palette, "subtitle"),
        textMuted = parseHexColor(palette, "text_muted"),
        divider = parseHexColor(palette, "divider"),
        border = parseHexColor(palette, "divider"),
        controlBorder = parseHexColor(palette, "control_border"),
        heroFrom = parseHexColor(palette, "hero_from"),
        heroMid = parseHexColor(palette, "hero_mid"),
        heroTo = parseHexColor(palette, "hero_to"),
        heroText = parseHexColor(palette, "hero_text"),
        heroMuted = parseHexColor(palette, "hero_muted"),
        assetFrom = parseHexColor(palette, "asset_from"),
        assetMid = parseHexColor(palette, "asset_mid"),
        assetTo = parseHexColor(palette, "asset_to"),
        assetText = parseHexColor(palette, "asset_text"),
        assetMuted = parseHexColor(palette, "asset_muted"),
        reward = parseHexColorFromMap(status, "reward"),
        success = parseHexColorFromMap(status, "success"),
        warning = parseHexColorFromMap(status, "warning"),
        danger = parseHexColorFromMap(status, "danger"),
        inputBackground = parseHexColor(palette, "input_background"),
        placeholder = parseHexColor(palette, "placeholder"),
        icon = parseHexColor(palette, "icon"),
        link = parseHexColor(palette, "link"),
        buttonBackground = parseHexColor(palette, "button_background"),
        secondaryBackground = parseHexColor(palette, "secondary_background"),
        secondaryText = parseHexColor(palette, "secondary_text"),
        headerBackground = parseHexColor(palette, "header_background"),
        headerTitle = parseHexColor(palette, "header_title"),
        headerSubtitle = parseHexColor(palette, "header_subtitle"),
        headerIcon = parseHexColor(palette, "header_icon"),
        tagBackground = parseHexColor(palette, "tag_background"),
        tagText = parseHexColor(palette, "tag_text"),
        tagSelectedBackground = parseHexColor(palette, "tag_selected_background"),
        tagSelectedText = parseHexColor(palette, "tag_selected_text"),
        navBackground = parseHexColor(palette, "nav_background"),
        navDivider = parseHexColor(palette, "nav_divider"),
        navSelectedIcon = parseHexColor(palette, "nav_selected_icon"),
        navSelectedText = parseHexColor(palette, "nav_selected_text"),
        navIcon = parseHexColor(palette, "nav_icon"),
        navText = parseHexColor(palette, "nav_text"),
        navIndicator = parseHexColor(palette, "nav_indicator"),
    )
}

// Drops the first character (the leading '#') and forces full alpha.
fun parseHexColor(
    map: Map<String, String>,
    key: String,
): Color {
    // getValue throws NoSuchElementException when the key is absent.
    val value = map.getValue(key).substring(1)
    // The parsed digits are ORed with 0xFF000000 and read as ARGB, so "#1A2B3C" gives 0xFF1A2B3C.
    // An eight-digit "#801A2B3C" also ends as 0xFF1A2B3C, since the alpha byte is forced to FF.
    // toLong(16) throws NumberFormatException on non-hex digits.
    return Color(value.toLong(16) or 0xFF000000)
}

/**
 * Parses exactly as parseHexColor; buildColorScheme uses it only for the status colours.
 */
fun parseHexColorFromMap(
    map: Map<String, String>,
    key: String,
): Color {
    val value = map.getValue(key).substring(1)
    return Color(value.toLong(16) or 0xFF000000)
}
