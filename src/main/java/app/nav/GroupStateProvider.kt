/*
 * Adapts a composition State into a BrandStyle supplier.
 */
package app.nav

import androidx.compose.runtime.State
import app.model.BrandStyle

// Hands the view model the style read from the composition state on each call.
class GroupStateProvider(
    private val state: State<Any?>,
) : () -> BrandStyle {

    /**
     * Nothing is cached; groupStyleOf runs again on every call.
     */
    override fun invoke(): BrandStyle {
        return groupStyleOf(state)
    }
}
