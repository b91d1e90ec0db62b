/*
 * The page's ad placement, provided by the navigation graph for each destination: the slot of the
 * page's ad entry and a context that changes with the back stack entry and the stored timestamp.
 * The defaults (blank slot) mean the page shows no page ads; dialogs provide them so their content
 * never does.
 */
package app.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

data class BannerConfig(
    val adslot: String = "",
    val context: String = "",
)

/**
 * Falls back to a default BannerConfig when nothing provides one; being static, a new value
 * recomposes the whole subtree below it.
 */
val LocalAdConfig = staticCompositionLocalOf { BannerConfig() }
