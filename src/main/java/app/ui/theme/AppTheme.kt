/*
 * Reads the current theme colors, typography and dimensions from composition locals, so each
 * getter must be called during composition. Outside any provider each falls back to its local's
 * default. The other names screens use for the same three groups read the same locals.
 */
package app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import app.theme.AppDimens

object AppTheme {
    /** The object itself, for callers that reach the theme through it. */
    val instance: AppTheme get() = this

    val colors: AppColors
        @Composable @ReadOnlyComposable get() = LocalColors.current

    val type: ThemeTypography
        @Composable @ReadOnlyComposable get() = ThemeLocals.type.current

    val typography: ThemeTypography
        @Composable @ReadOnlyComposable get() = ThemeLocals.type.current

    val textStyles: ThemeTypography
        @Composable @ReadOnlyComposable get() = ThemeLocals.type.current

    val fonts: ThemeTypography
        @Composable @ReadOnlyComposable get() = ThemeLocals.type.current

    val dimens: AppDimens
        @Composable @ReadOnlyComposable get() = ThemeLocals.dimens.current

    val spacing: AppDimens
        @Composable @ReadOnlyComposable get() = ThemeLocals.dimens.current

    val insets: AppDimens
        @Composable @ReadOnlyComposable get() = ThemeLocals.dimens.current

    val geometry: AppDimens
        @Composable @ReadOnlyComposable get() = ThemeLocals.dimens.current
}
