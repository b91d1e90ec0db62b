/*
 * Decides how the system bars are drawn over the theme, and SystemBars applies that to the
 * window: over a light background the bar icons are dark, over a dark one they are light.
 */
package app.ui

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import app.ui.theme.AppTheme

/** Whether the system bars sit over a light or a dark background. */
enum class BarStyle { Light, Dark }

class ThemeHolder {
    /** Follows the background of the theme in effect. */
    @Composable
    fun barStyle(): BarStyle =
        if (AppTheme.colors.background.luminance() > 0.5f) BarStyle.Light else BarStyle.Dark
}

/** Light bars get dark icons; applied after every composition that changes the style. */
@Composable
fun SystemBars(window: Window, barStyle: BarStyle) {
    SideEffect {
        val light = barStyle == BarStyle.Light
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            window.insetsController?.setSystemBarsAppearance(if (light) mask else 0, mask)
        } else {
            // Before API 30 the same switches are the decor view's system UI flags.
            @Suppress("DEPRECATION")
            val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            val decor = window.decorView
            @Suppress("DEPRECATION")
            decor.systemUiVisibility =
                if (light) decor.systemUiVisibility or flags else decor.systemUiVisibility and flags.inv()
        }
    }
}
