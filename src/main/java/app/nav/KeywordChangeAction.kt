/*
 * Wraps SearchViewModel.onKeywordChange as a one-argument function object for text input.
 */
package app.nav

import app.ui.shop.SearchViewModel

class KeywordChangeAction(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onKeywordChange(value)
}
