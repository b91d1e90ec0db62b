/*
 * Holds one shared composable lambda that draws the Record image as a lazy-list item.
 */
package leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.ImageSource
import components.showImage

object LeaderboardScreenSingletons {
    /**
     * Being an object property, this one lambda instance is reused by every caller.
     */
    val recordItem: @Composable LazyItemScope.() -> Unit = { showImage(ImageSource.Record) }
}
