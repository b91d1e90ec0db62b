/*
 * Wraps SearchViewModel.submit as a one-argument function object taking the keyword.
 */
package app.nav

import app.ui.shop.SearchViewModel

class SubmitAction(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(keyword: String) = viewModel.submit(keyword)
}
