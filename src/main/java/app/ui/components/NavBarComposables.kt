/*
 * Holds two shared RowScope composable lambdas that render nothing when invoked.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object NavBarComposables {
    val firstEmptyRowContent: @Composable RowScope.() -> Unit = {}

    val secondEmptyRowContent: @Composable RowScope.() -> Unit = {}
}
