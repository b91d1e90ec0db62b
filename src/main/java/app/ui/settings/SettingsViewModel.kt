/*
 * Backs the settings screen by seeding SettingsState from stored user settings and theme prefs,
 * then loading legal documents on creation. Compose reads uiState, and every change goes through
 * setState with a copy of the current snapshot. Preference setters persist first, then mirror the
 * value into state. Update checks, cache clearing and logout report through the one-shot message
 * field, which clearMessage resets.
 */
package app.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.CurrencyUnit
import app.net.ErrorMessages
import app.ui.UserPrefs
import app.startup.AppContainer
import app.startup.LoadResult
import app.voice.SoundPlayer
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val container: AppContainer,
    private val theme: UserPrefs
) : ViewModel() {
    /**
     * Initial values are read synchronously from storage, so toggles show stored values before
     * loadSettings finishes; loading starts true.
     */
    private val state = mutableStateOf(
        SettingsState(
            isGuest = container.userSettings.isGuest,
            readerScale = container.userSettings.readerScale(),
            themeDark = theme.isDark(),
            clickSound = container.userSettings.clickSound(),
            rewardSound = container.userSettings.rewardSound(),
            voiceAnnouncement = container.userSettings.voiceAnnouncement()
        )
    )

    val uiState: SettingsState
        get() = state.value

    init {
        loadSettings()
    }

    fun loadSettings() {
        // Clears any earlier error so a retry does not show a stale failure while loading.
        setState(state.value.copy(loading = true, error = null))
        viewModelScope.launch {
            val legal = container.updateChecker.fetchLegalItems()
            // Falls back to loadItems() when the fetch does not return documents.
            val docs = (legal as? LoadResult.Success)?.value ?: container.updateChecker.loadItems()
            // Error is set only when no documents remain: a failed fetch whose loadItems()
            // fallback returns items shows them with no error, and a successful fetch with an
            // empty list also leaves error null.
            setState(
                state.value.copy(
                    loading = false,
                    documents = docs,
                    error = if (docs.isEmpty() && legal is LoadResult.Failure) ErrorMessages.format(legal.error) else null
                )
            )
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            when (val result = container.updateChecker.checkVersion()) {
                is LoadResult.Success -> {
                    val version = result.value
                    val latest = version.latest
                    // An update starts only when the server reports one and names a latest
                    // version; otherwise the up-to-date message is shown.
                    if (version.hasUpdate && latest != null) {
                        container.versionGate.updateVersion(latest, version.forceUpdate)
                    } else {
                        setState(state.value.copy(message = "当前已是最新版本"))
                    }
                }
                is LoadResult.Failure -> {
                    setState(state.value.copy(message = ErrorMessages.format(result.error)))
                }
            }
        }
    }

    fun clearCache() {
        container.userSettings.clearCache()
        // The confirmation names the coin, which clearing the cache leaves alone like the account.
        setState(state.value.copy(message = "本地缓存已清除，${CurrencyUnit.symbol()}与账号不受影响"))
    }

    fun clearMessage() { setState(state.value.copy(message = null)) }

    fun logout() {
        // Local token and cached user data are cleared only after the server confirms logout.
        if (state.value.loggingOut || state.value.isGuest) return
        container.tokenRevoker.prepare()
        setState(state.value.copy(loggingOut = true))
        viewModelScope.launch {
            when (val result = container.sessionService.logout()) {
                is LoadResult.Success -> {
                    container.userSettings.clearLogin()
                    container.tokenSource.clear()
                    container.tokenRevoker.commit()
                    setState(state.value.copy(loggingOut = false, loggedOut = true))
                }
                is LoadResult.Failure -> {
                    // Nothing was cleared on failure, so rolling back the revoker leaves the
                    // session as it was.
                    container.tokenRevoker.rollback()
                    setState(state.value.copy(loggingOut = false, message = ErrorMessages.format(result.error)))
                }
            }
        }
    }

    fun setReaderScale(scale: Float) {
        container.userSettings.setReaderScale(scale)
        // Reads the value back from storage instead of using the argument, so state shows whatever
        // userSettings actually kept.
        setState(state.value.copy(readerScale = container.userSettings.readerScale()))
    }
    fun setThemeDark(dark: Boolean) { theme.setDark(dark); setState(state.value.copy(themeDark = dark)) }
    /**
     * Enabling plays a click right after persisting; disabling is silent.
     */
    fun setClickSound(enabled: Boolean) { container.userSettings.setClickSound(enabled); setState(state.value.copy(clickSound = enabled)); if(enabled) SoundPlayer().play() }
    fun setRewardSound(enabled: Boolean) { container.userSettings.setRewardSound(enabled); setState(state.value.copy(rewardSound = enabled)); if(enabled) SoundPlayer().play() }
    /**
     * Only turning voice announcement off flushes analytics, which also stops a startup voice playing.
     */
    fun setVoiceAnnouncement(enabled: Boolean) { container.userSettings.setVoiceAnnouncement(enabled); setState(state.value.copy(voiceAnnouncement = enabled)); if(!enabled) container.analytics.onStop() }

    private fun setState(value: SettingsState) {
        state.value = value
    }
}
