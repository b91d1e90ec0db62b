package app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Holds an optional animation override for Motion.isAnimationsEnabled. The null default means no
 * override, so the system setting decides.
 */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean?> = staticCompositionLocalOf { null }
