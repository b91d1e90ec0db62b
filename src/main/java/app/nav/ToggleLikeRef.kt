package app.nav

import app.ui.article.ReadingViewModel

/**
 * Stable bound reference to [ReadingViewModel.toggleLike].
 */
class ToggleLikeRef(private val readingViewModel: ReadingViewModel) : () -> Unit {
    /**
     * One instance per remembered view-model keeps this reference equal across recompositions.
     */
    override fun invoke() { readingViewModel.toggleLike() }
}
