/*
 * Supplies two shared easing curves and decides whether animations run. It prefers an override
 * from the LocalReduceMotion local and otherwise reads the system animator duration scale,
 * remembered per Context.
 */
package app.ui.theme

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

object Motion {
    /**
     * The x control points 0.42 and 0.58 mirror about 0.5, so speeding up and slowing down take
     * equal time.
     */
    val easeInOut: Easing = CubicBezierEasing(0.42f, 0.0f, 0.58f, 1.0f)

    /**
     * Both x control points sit at 0.2 and the first y at 0.8, so the curve rises steeply and then
     * eases slowly into its end.
     */
    val easeOut: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)

    /** The shared curve of screen transitions. */
    val easing: Easing get() = easeInOut

    /**
     * A provided override is returned as it is, with true meaning animations run. Otherwise the
     * settings read runs once per Context, so a later change to the system setting is not seen
     * under the same Context; a missing setting defaults to 1.0, which counts as enabled.
     */
    val isAnimationsEnabled: Boolean
        @Composable get() {
            val override = LocalReduceMotion.current
            if (override != null) return override
            val context = LocalContext.current
            return remember(context) {
                // Animations are off when the system animator duration scale is 0.
                Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0.0f
            }
        }
}
