/*
 * Wraps showSplash as a suspend function from a container view to the view model's Boolean result.
 */
package app.nav

import android.view.ViewGroup
import app.splash.SplashViewModel

private class ShowSplashAction(
    private val viewModel: SplashViewModel,
) : suspend (ViewGroup) -> Boolean {
    override suspend fun invoke(container: ViewGroup): Boolean {
        return viewModel.showSplash(container)
    }
}
