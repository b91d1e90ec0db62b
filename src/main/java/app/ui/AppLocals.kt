/*
 * The composition locals MainActivity provides above the navigation: the container, the user's
 * display preferences, the theme holder, the session's feature state and the brand style. None
 * has a meaningful value outside MainActivity's tree, so reading one there fails at once, except
 * the brand style, which falls back to the bundled default.
 */
package app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import app.model.BrandStyle
import app.realtime.SessionState
import app.startup.AppServices

val LocalAppTheme: ProvidableCompositionLocal<AppServices> =
    staticCompositionLocalOf { error("LocalAppTheme is not provided") }

val LocalPrefs: ProvidableCompositionLocal<UserPrefs> =
    staticCompositionLocalOf { error("LocalPrefs is not provided") }

val LocalThemeHolder: ProvidableCompositionLocal<ThemeHolder> =
    staticCompositionLocalOf { error("LocalThemeHolder is not provided") }

val LocalTokens: ProvidableCompositionLocal<SessionState> =
    staticCompositionLocalOf { error("LocalTokens is not provided") }

val LocalBrandStyle: ProvidableCompositionLocal<BrandStyle?> =
    staticCompositionLocalOf { BrandStyle.DEFAULT }

/** Whether balances are shown; on unless a screen above hides them. */
val LocalShowBalance: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
