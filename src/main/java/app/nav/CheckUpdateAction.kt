/*
 * Adapts the view model's update check into a no-argument callback object.
 */
package app.nav

import app.ui.mine.MainViewModel

/** Calls [MainViewModel.checkUpdate]. */
class CheckUpdateAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.checkUpdate() }
}
