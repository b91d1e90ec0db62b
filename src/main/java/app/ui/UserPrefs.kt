/*
 * The user's display preferences, stored in the session store. The dark-mode flag is mirrored in
 * Compose state, so the theme follows a change made in settings at once.
 */
package app.ui

import androidx.compose.runtime.mutableStateOf
import app.realtime.AdSession

class UserPrefs(private val storage: AdSession) {
    private val dark = mutableStateOf(storage.darkMode)

    fun isDarkMode(): Boolean = dark.value

    fun isDark(): Boolean = isDarkMode()

    fun setDark(value: Boolean) {
        storage.darkMode = value
        dark.value = value
    }
}
