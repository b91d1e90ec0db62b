/*
 * Puts the profile-editing screen into navigation. Content picks a view model owner and gets a
 * ProfileViewModel through NavViewModelFactory. It then passes ProfileEditContent a set of
 * callbacks built from that model and the controller. The phone, WeChat and identity callbacks
 * only navigate, while onBindComplete also resets the view model before returning to home.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.profile.ProfileEditContent
import app.profile.ProfileViewModel
import app.startup.AppContainer

class AccountDestination(
    private val controller: NavHostController,
    private val container: AppContainer
) {

    /**
     * Scopes the view model to the "home" entry when home is on the back stack, else to this
     * screen's own entry (getBackStackEntry throws when the route is absent).
     */
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // ViewModel 绑定在 "home" 返回栈条目上
        val parentEntry = remember(entry) { runCatching { controller.getBackStackEntry("home") }.getOrDefault(entry) }
        // Because the owner may be the home entry, the same ProfileViewModel instance lasts as
        // long as home stays on the back stack, outliving this screen; with no home entry, it is
        // cleared along with this screen's entry.
        val vm: ProfileViewModel = viewModel(
            parentEntry,
            factory = NavViewModelFactory(
                container
            )
        )
        val s = vm.state
        // Each callback is remembered against vm, so recompositions pass the same instances to
        // ProfileEditContent, and new ones are made only when a different view model is resolved.
        val nicknameChange = remember(vm) { NicknameChangeFunction(vm) }
        val saveBasics = remember(vm) { SaveBasicsFunction(vm) }
        val saveNickname = remember(vm) { SaveNicknameFunction(vm) }
        val uploadAvatar = remember(vm) { UploadAvatarFunction(vm) }
        val resetAvatar = remember(vm) { ResetAvatarFunction(vm) }
        val avatarPickFailed = remember(vm) { AvatarPickFailedFunction(vm) }
        val consumeMessage = remember(vm) { vm::clearTransientState }
        val silentRefresh = remember(vm) { vm::reload }
        val load = remember(vm) { vm::loadInitial }
        ProfileEditContent(
            state = s,
            onNicknameChange = nicknameChange,
            onSaveNickname = saveNickname,
            onUploadAvatar = uploadAvatar,
            onAvatarPickFailed = avatarPickFailed,
            onOpenBindPhone = { navigateBindPhone(controller) },
            onOpenBindWechat = { navigateBindWechat(controller) },
            onOpenIdentity = { navigateIdentity(controller) },
            onConsumeMessage = consumeMessage,
            onBindComplete = { onBindComplete(vm, controller, container) },
            onSilentRefresh = silentRefresh,
            onLoad = load,
            onResetAvatar = resetAvatar,
            onSaveBasics = saveBasics
        )
    }

    class NavViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras
        ): T {
            // Returns a ProfileViewModel built from the container whatever modelClass is asked
            // for, so this factory fits only the ProfileViewModel request above.
            return ProfileViewModel(container) as T
        }
    }

    companion object {
        private fun navigateBindPhone(controller: NavHostController) {
            controller.navigateSafely("bindPhone")
        }

        private fun navigateBindWechat(controller: NavHostController) {
            controller.navigateSafely("bindWechat")
        }

        private fun navigateIdentity(controller: NavHostController) {
            controller.navigateSafely("identity")
        }

        /**
         * When home is on the back stack, everything above it is popped and home stays on top;
         * popBackStack returns false when home is absent, and home is then pushed as a new
         * destination instead.
         */
        fun onBindComplete(
            vm: ProfileViewModel,
            controller: NavHostController,
            container: AppContainer
        ) {
            // 重置 ProfileViewModel 的状态
            vm.resetState()
            // 绑定后返回首页
            if (!controller.popBackStack("home", inclusive = false)) controller.navigateSafely("home")
        }
    }
}
