/*
 * Immutable snapshot of the settings screen: loading and logout progress, guest status, legal
 * documents, display and sound preferences, and one-shot error and message texts.
 */
package app.ui.settings

import app.model.LegalDocument

data class SettingsState(
    val loading: Boolean = true,
    val isGuest: Boolean = true,
    val loggingOut: Boolean = false,
    val loggedOut: Boolean = false,
    val documents: List<LegalDocument> = emptyList(),
    val readerScale: Float = 1f,
    val themeDark: Boolean = false,
    val clickSound: Boolean = true,
    val rewardSound: Boolean = true,
    val voiceAnnouncement: Boolean = true,
    val error: String? = null,
    val message: String? = null
)
