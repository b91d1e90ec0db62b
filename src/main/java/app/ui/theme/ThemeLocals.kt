/*
 * The typography, dimension and contrast locals of the theme; AppTheme reads the first two and
 * ThemeProvider provides them. All are static locals, so a change to a provided value recomposes
 * the whole subtree under the provider.
 */
package app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import app.theme.AppDimens
import app.theme.AppTypography

/** The typography type AppTheme.type returns: the theme's AppTypography. */
typealias ThemeTypography = AppTypography

object ThemeLocals {
    val type: ProvidableCompositionLocal<ThemeTypography> = staticCompositionLocalOf { Typography.defaultTypography() }

    val dimens: ProvidableCompositionLocal<AppDimens> = staticCompositionLocalOf { AppDimens }

    /** True asks overlays to draw an outline around their fill; nothing provides it yet. */
    val highContrast: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
}
