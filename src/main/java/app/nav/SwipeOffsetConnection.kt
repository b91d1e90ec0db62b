/*
 * Feeds vertical scroll consumed by a nested child into a shared offset. Upward scroll (negative
 * y) raises it and downward scroll lowers it, clamped at zero, and nothing is consumed.
 */
package app.nav

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import app.ui.components.FloatStateHolder

class SwipeOffsetConnection(
    private val holder: FloatStateHolder
) : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        holder.floatState.floatValue = (holder.floatState.floatValue - consumed.y).coerceAtLeast(0f)
        return Offset.Zero
    }
}
