/*
 * Adapts the view model's load into a no-argument callback object.
 */
package app.nav

import app.ui.mine.MainViewModel

/** Calls [MainViewModel.load]. */
class LoadAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.load() }
}
