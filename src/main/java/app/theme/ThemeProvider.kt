/*
 * The root of the theme: builds the colour scheme for the mode from the brand style (or the
 * built-in light/dark scheme when there is none) and provides it, the typography and the
 * dimensions to the content, with a matching MaterialTheme for the material3 pieces screens use.
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import app.model.BrandStyle
import app.ui.theme.AppColors
import app.ui.theme.LocalColors
import app.ui.theme.ThemeLocals
import app.ui.theme.Typography

@Composable
fun ThemeProvider(
    isDark: Boolean,
    style: BrandStyle?,
    content: @Composable () -> Unit,
) {
    // A new style or mode builds a new scheme; otherwise the remembered one is kept.
    val colors = remember(style, isDark) {
        style?.buildColorScheme(isDark) ?: if (isDark) AppColors.dark() else AppColors.light()
    }
    val typography = remember { Typography.defaultTypography() }
    val materialColors = remember(colors, isDark) { materialColorsOf(colors, isDark) }
    CompositionLocalProvider(
        LocalColors provides colors,
        ThemeLocals.type provides typography,
        ThemeLocals.dimens provides AppDimens,
    ) {
        MaterialTheme(colorScheme = materialColors, content = content)
    }
}

/** The material3 roles the app's colours stand for; the rest keep material's defaults. */
private fun materialColorsOf(colors: AppColors, isDark: Boolean) =
    if (isDark) {
        darkColorScheme(
            primary = colors.primary,
            onPrimary = colors.onEmphasis,
            primaryContainer = colors.selection,
            onPrimaryContainer = colors.primary,
            secondary = colors.secondary,
            onSecondary = colors.onSecondary,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceVariant,
            onSurfaceVariant = colors.secondaryText,
            outline = colors.border,
            outlineVariant = colors.divider,
            error = colors.danger,
        )
    } else {
        lightColorScheme(
            primary = colors.primary,
            onPrimary = colors.onEmphasis,
            primaryContainer = colors.selection,
            onPrimaryContainer = colors.primary,
            secondary = colors.secondary,
            onSecondary = colors.onSecondary,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            surfaceVariant = colors.surfaceVariant,
            onSurfaceVariant = colors.secondaryText,
            outline = colors.border,
            outlineVariant = colors.divider,
            error = colors.danger,
        )
    }
