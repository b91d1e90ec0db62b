package app.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** True when a destination is drawn inside another page's node tree rather than as its own page. */
val LocalRouteChanged = staticCompositionLocalOf { false }

/** The state a page keeps per back stack entry, e.g. expanded sections and scroll anchors. */
val LocalStateMap = staticCompositionLocalOf { MutableStateMapHolder() }
