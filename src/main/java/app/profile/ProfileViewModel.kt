/*
 * Holds the profile screen's state as one ProfileUiState in Compose snapshot state, and replaces
 * it with copy() on every change. Each action checks busy flags, sets one, calls the session
 * service from AppContainer in a viewModelScope coroutine, then folds the LoadResult back into
 * state and clears the flag. refreshState runs at construction and on reload, and it merges the
 * profile and WeChat binding replies without overwriting local edits. refreshState and
 * updateProfileOptions share accountId and version, so a late reply is ignored if the account
 * switched or the options changed in the meantime.
 */
package app.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import kotlinx.coroutines.launch
import app.startup.AppContainer
import app.startup.LoadResult

class ProfileViewModel(
    private val container: AppContainer
): ViewModel() {

    /**
     * Every update replaces the whole object, so code in a coroutine that reads state after a
     * suspension sees any changes made while it waited.
     */
    var state by mutableStateOf(ProfileUiState())
        private set

    init { loadInitial() }

    private suspend fun refreshState() {
        // This is read before the requests suspend. If updateProfileOptions succeeds meanwhile, it
        // bumps version, so the server's gender and ageStage are not applied.
        val startVersion = state.version
        val meDeferred = container.sessionService.syncProfile()
        val bindDeferred = container.syncService.bindWechat()

        val meResult = meDeferred
        val bindResult = bindDeferred
        val me = (meResult as? LoadResult.Success)?.value
        val bind = (bindResult as? LoadResult.Success)?.value

        // A profile failure message takes priority over a WeChat binding failure. When both
        // succeed, errorMessage becomes null and clears any earlier error. bindLabel is the masked
        // phone, or "未绑定" when the account has none.
        state = state.copy(
            isLoading = false,
            accountId = me?.id ?: state.accountId,
            // The field is filled from the reply on the first load and for another account, so a
            // reload keeps an edit.
            nickname = if (me == null || !state.isLoading && me.id == state.accountId) state.nickname else me.nickname,
            displayName = me?.nickname ?: state.displayName,
            // Options changed locally while the request was running are kept
            gender = if (me != null && startVersion == state.version && !state.isSavingOptions) me.gender else state.gender,
            ageStage = if (me != null && startVersion == state.version && !state.isSavingOptions) me.ageStage else state.ageStage,
            avatarUrl = me?.avatarUrl ?: state.avatarUrl,
            bindLabel = if (me == null) state.bindLabel
                else me.phoneMasked ?: "未绑定",
            bindInfo = bind ?: state.bindInfo,
            errorMessage = (meResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) }
                ?: (bindResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) }
        )
    }

    fun loadInitial() {
        // isLoading is true only while displayName is still empty, which is the first load. That
        // true value also lets refreshState fill nickname from the reply.
        state = state.copy(
            isLoading = state.displayName.isEmpty(),
            isSavingProfile = false,
            errorMessage = null
        )
        viewModelScope.launch {
            refreshState()
        }
    }

    /**
     * Unlike loadInitial, this leaves isLoading and errorMessage unchanged, so the old content and
     * error stay visible until the reply arrives.
     */
    fun reload() {
        state = state.copy(isSavingProfile = false)
        viewModelScope.launch {
            refreshState()
        }
    }

    fun setNickname(value: String) {
        // take(32) keeps at most 32 UTF-16 chars. Clearing isSavingProfile means an edit made
        // after a save allows another save.
        state = state.copy(
            nickname = value.take(32),
            isSavingProfile = false,
            toastMessage = null
        )
    }

    fun updateProfileOptions(gender: String, ageStage: String) {
        // The call is ignored while any save or avatar job runs, while isBound is true, or when a
        // value does not match the first element of an entry in genderOptions or ageOptions.
        if (
            state.isBound ||
            state.isSavingOptions ||
            state.isSavingNickname ||
            state.isAvatarBusy ||
            genderOptions.none { it.first == gender } ||
            ageOptions.none { it.first == ageStage }
        ) {
            return
        }
        val requestAccountId = state.accountId
        state = state.copy(isSavingOptions = true, notice = null)
        viewModelScope.launch {
            val result = container.sessionService.updateDemographics(gender, ageStage)
            // The account switched while waiting, so the result is dropped and only the saving flag is cleared.
            if (state.accountId != requestAccountId) {
                state = state.copy(isSavingOptions = false)
                return@launch
            }
            when (result) {
                is LoadResult.Success -> {
                    // The server answered for a different account than the one that asked, so no
                    // field is applied.
                    if (result.value.id != requestAccountId) {
                        state = state.copy(
                            isSavingOptions = false,
                            notice = "账号已变化，请重新进入资料页"
                        )
                        return@launch
                    }
                    // nickname follows the new displayName only if the field equals displayName
                    // (no unsaved edit) and no first load is pending. version + 1 makes any
                    // refreshState already in flight keep these options.
                    state = state.copy(
                        nickname = if (state.isLoading || state.nickname != state.displayName) state.nickname else result.value.nickname,
                        displayName = result.value.nickname,
                        gender = result.value.gender,
                        ageStage = result.value.ageStage,
                        isSavingOptions = false,
                        notice = null,
                        version = state.version + 1
                    )
                }
                is LoadResult.Failure -> {
                    state = state.copy(
                        isSavingOptions = false,
                        notice = ErrorMessages.format(result.error)
                    )
                }
            }
        }
    }

    fun saveNickname() {
        // Once a save succeeds, isSavingProfile stays true, so repeat calls are ignored until
        // setNickname, reload, loadInitial or resetState clears it.
        if (state.isSavingProfile || state.isSavingOptions || state.isAvatarBusy) return
        if (!state.isNicknameValid) {
            state = state.copy(toastMessage = "昵称应为 1–32 个字")
            return
        }
        // Only the request gets the trimmed name; the field keeps the typed text until a
        // successful reply replaces it.
        val name = state.nickname.trim()
        state = state.copy(
            isSavingNickname = true,
            toastMessage = null
        )
        viewModelScope.launch {
            when (val result = container.sessionService.updateNickname(name)) {
                is LoadResult.Success -> {
                    state = state.copy(
                        nickname = result.value.nickname,
                        displayName = result.value.nickname,
                        gender = result.value.gender,
                        ageStage = result.value.ageStage
                    )
                    state = state.copy(
                        isSavingNickname = false,
                        isSavingProfile = true,
                        toastMessage = "资料已保存"
                    )
                }
                is LoadResult.Failure -> {
                    state = state.copy(
                        isSavingNickname = false,
                        toastMessage = ErrorMessages.format(result.error)
                    )
                }
            }
        }
    }

    fun showImageLoadError() {
        state = state.copy(toastMessage = "读取图片失败，请换一张试试")
    }

    fun uploadAvatar(jpeg: ByteArray) {
        // isAvatarBusy is shared with resetAvatar, so an upload and a reset never run at the same
        // time.
        if (state.isAvatarBusy) return
        state = state.copy(
            pendingAvatar = jpeg,
            isUploading = false,
            isAvatarBusy = true,
            toastMessage = null
        )
        viewModelScope.launch {
            when (val result = container.sessionService.uploadAvatar(jpeg)) {
                is LoadResult.Success -> {
                    state = state.copy(
                        avatarUrl = result.value,
                        pendingAvatar = null,
                        isAvatarBusy = false,
                        toastMessage = "头像已保存"
                    )
                }
                is LoadResult.Failure -> {
                    // On failure pendingAvatar stays set; only a successful upload clears it.
                    state = state.copy(
                        isAvatarBusy = false,
                        toastMessage = ErrorMessages.format(result.error)
                    )
                }
            }
        }
    }

    fun resetAvatar() {
        // This is also blocked during a nickname save, because both paths call updateNickname.
        if (state.isAvatarBusy || state.isSavingNickname) return
        state = state.copy(isAvatarBusy = true)
        viewModelScope.launch {
            // It re-sends the current displayName with the second argument true, and uses only
            // avatarUrl from the returned profile.
            when (val result = container.sessionService.updateNickname(state.displayName, true)) {
                is LoadResult.Success -> {
                    state = state.copy(
                        avatarUrl = result.value.avatarUrl,
                        pendingAvatar = null,
                        isAvatarBusy = false,
                        toastMessage = "已恢复默认头像"
                    )
                }
                is LoadResult.Failure -> {
                    state = state.copy(
                        isAvatarBusy = false,
                        toastMessage = ErrorMessages.format(result.error)
                    )
                }
            }
        }
    }

    /**
     * Only toastMessage is cleared; notice and errorMessage stay.
     */
    fun clearTransientState() {
        state = state.copy(toastMessage = null)
    }

    fun resetState() {
        state = state.copy(isSavingProfile = false)
    }
}
