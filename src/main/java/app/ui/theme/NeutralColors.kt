package app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Two fixed colors that do not follow the theme.
 */
object NeutralColors {
    val ink: Color = Color(0xFF14181F)

    val paper: Color = Color(0xFFFFFFFF)
}
