/*
 * Wraps a State so that each call returns its current bundle value.
 */
package app.nav

import androidx.compose.runtime.State
import app.model.ResourceBundle

internal class NavStateGetter(
    private val state: State<ResourceBundle?>
) : () -> ResourceBundle? {
    override fun invoke(): ResourceBundle? = TasksNavScreen.readSessionValue(state)
}
