/*
 * Shows the identity screen for the WeChat login destination, with a view model built by the entry
 * factory and held by the current view model store owner. The model refreshes on every resume, and
 * the screen's callbacks either go back or push the wechatLogin route. The top-level
 * IdentityScreen wraps this for the graph's identity entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import identity.IdentityViewModel
import identity.identityScreen
import androidx.compose.runtime.remember

class WechatLoginRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, _entry: NavBackStackEntry) {
        // Throws during composition if no store owner is present, instead of creating a view model
        // without one.
        val vm: IdentityViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner. current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = EntryViewModelFactory(_container)
        )
        // Fires on every ON_RESUME, not only the first, so the model reloads each time the screen
        // resumes.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            vm.refresh()
        }
        identityScreen(
            vm,
            onBack = {
                _controller.navigateBack(modules = _container.remoteConfig.style, gate = _container.tokenSource.featureSet)
            },
            onOpenWechatLogin = {
                _controller.navigate("wechatLogin")
            },
        )
    }
}

/** The graph's identity route: the adapter above, drawn for the route's back stack entry. */
@Composable
internal fun AnimatedContentScope.IdentityScreen(controller: NavHostController, container: AppContainer) {
    // Remembered per controller; getBackStackEntry throws if no identity entry is on the back
    // stack.
    val entry = remember(controller) { controller.getBackStackEntry("identity") }
    WechatLoginRoute(controller, container).content(this, entry)
}
