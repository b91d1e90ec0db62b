/*
 * Provides two reusable composable lambdas: one that emits nothing, and one that stacks a body
 * above a footer in a column aligned to the top and start.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object TaskEvidenceComposables {

    /**
     * Emits no UI, so it can fill a composable slot that must be given something.
     */
    val placeholderContent: @Composable () -> Unit = {
    }

    val columnContent: @Composable (body: @Composable () -> Unit, footer: @Composable () -> Unit) -> Unit =
    { body, footer ->
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The body is called before the footer, so it always appears above it.
            body()
            footer()
        }
    }
}
