/*
 * Supplies the current ResourceBundle from a Compose State on each call, by reading it through
 * LoginRouteContent.currentSession.
 */
package app.nav

import androidx.compose.runtime.State
import app.model.ResourceBundle

internal class StateValueSupplier(
    private val state: State<*>,
) : () -> ResourceBundle {
    override fun invoke(): ResourceBundle = LoginRouteContent.currentSession(state)
}
