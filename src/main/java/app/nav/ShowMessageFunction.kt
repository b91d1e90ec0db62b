/*
 * Wraps a notify state as a function that shows the given message string.
 */
package app.nav

import app.ui.components.NotifyState

private class ShowMessageFunction(
    private val notifyState: NotifyState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        notifyState.show(message)
    }
}
