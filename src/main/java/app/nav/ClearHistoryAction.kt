/*
 * Wraps SearchViewModel.clearHistory as a no-argument function object for screen callbacks.
 */
package app.nav

import app.ui.shop.SearchViewModel

class ClearHistoryAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearHistory()
}
