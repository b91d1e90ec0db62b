/*
 * Builds ArticleDetailViewModel instances for the reading route from the services, article id,
 * scope and category that ReadingDestination supplies. The factory normalizes the category before
 * passing it on.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.article.ArticleDetailViewModel
import app.startup.AppServices

internal class ArticleViewModelFactory(
    private val appServices: AppServices,
    private val articleId: String,
    private val readingScope: String,
    private val readingCategory: String
) : ViewModelProvider.Factory {
    /**
     * Always constructs an ArticleDetailViewModel whatever modelClass requests, then casts it to
     * T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // A blank category means no category filter
        val selectedCategory = readingCategory.takeUnless { it.isBlank() }
        // Example: a category of "   " reaches the view model as null, while "sports" is passed
        // unchanged.
        return ArticleDetailViewModel(
            appServices,
            articleId,
            readingScope,
            selectedCategory
        ) as T
    }
}
