/*
 * Declares the colors local that AppTheme.colors reads. Being a static local, a change to the
 * provided value recomposes the whole subtree under the provider.
 */
package app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** With no enclosing provider, readers get the default (light) scheme. */
val LocalColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf { AppColors.default }
