/*
 * Adapts the view model's silent refresh into a no-argument callback object.
 */
package app.nav

import app.ui.mine.MainViewModel

/** Calls [MainViewModel.silentRefresh]. */
class SilentRefreshAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.silentRefresh() }
}
