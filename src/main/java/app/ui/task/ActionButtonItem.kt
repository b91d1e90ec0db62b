/*
 * Renders a lazy-list row as an action bar filled from the enrollments state, enabled only while
 * that state is neither loading nor failed.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.ActionBar

internal class ActionButtonItem(
    private val state: EnrollmentsState,
    private val onAction: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ActionBar.show(state.title, state.subtitle, state.primaryLabel, state.secondaryLabel, onAction, enabled = !state.loading && !state.failed)
    }
}
