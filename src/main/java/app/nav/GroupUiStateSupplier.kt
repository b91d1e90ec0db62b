/*
 * Turns a Compose State into a zero-argument function that the view model calls to get group
 * state.
 */
package app.nav

import androidx.compose.runtime.State

/** Supplies the group state derived from [state] each time it is invoked. */
internal class GroupUiStateSupplier(private val state: State<GroupUiState>) : () -> GroupUiState {
    /**
     * Recomputed through groupOf on every call; nothing is cached here.
     */
    override fun invoke(): GroupUiState = GroupNavGraph.groupOf(state)
}
