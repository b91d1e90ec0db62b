/*
 * Each Unit value collected from a flow makes the session call triggerLoadSignInState.
 */
package app.ui.task

import kotlinx.coroutines.flow.FlowCollector

internal class SignInCollector(
    private val session: SessionController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        session.triggerLoadSignInState()
    }
}
