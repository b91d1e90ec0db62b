/*
 * Plays haptic feedback on a view, using the confirm and reject constants on Android 11 and later
 * and older constants below it.
 */
package app.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

class HapticFeedbackHelper(val view: View) {
    fun performTick() {
        perform(HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.CONTEXT_CLICK)
    }

    fun performLongPress() {
        perform(HapticFeedbackConstants.REJECT, HapticFeedbackConstants.CLOCK_TICK)
    }

    fun perform(
        primaryCode: Int,
        fallbackCode: Int,
    ) {
        // The choice depends only on the SDK level.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) primaryCode else fallbackCode
        view.performHapticFeedback(code)
    }
}
