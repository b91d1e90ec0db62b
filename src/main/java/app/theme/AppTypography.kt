package app.theme

import androidx.compose.ui.text.TextStyle

/**
 * One TextStyle per text role. As a data class, copy() can replace a single role and keep the
 * others unchanged.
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
)
