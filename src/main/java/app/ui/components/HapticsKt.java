/*
 * Composable that gives the caller a HapticFeedbackHelper bound to the current Android View. The
 * helper is remembered across recompositions and recreated only when the LocalView changes.
 * Replace groups are opened and closed in matching pairs, and trace events are recorded only while
 * a trace is in progress.
 */
package app.ui.components;

import android.view.View;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

/* compiled from: Haptics.kt */
public abstract class HapticsKt {
    public static final HapticFeedbackHelper rememberAppHaptics(Composer composer, int $changed) {
        composer.startReplaceGroup(477327488);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(477327488, $changed, -1, "com.ad.app.ui.components.rememberAppHaptics (Haptics.kt:45)");
        }
        View view = (View) composer.consume(AndroidCompositionLocals_androidKt.getLocalView());
        composer.startReplaceGroup(-892556012);
        // changed(view) is true when the view differs from the one in the previous composition,
        // which forces a new helper. An empty slot on the first composition does the same.
        boolean invalid$iv = composer.changed(view);
        Object value$iv = composer.rememberedValue();
        if (invalid$iv || value$iv == Composer.Companion.getEmpty()) {
            HapticFeedbackHelper value$iv2 = new HapticFeedbackHelper(view);
            composer.updateRememberedValue(value$iv2);
            value$iv = value$iv2;
        }
        HapticFeedbackHelper haptics = (HapticFeedbackHelper) value$iv;
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        // Closes the outer group; it must pair with the startReplaceGroup at the top, or the
        // composer's group structure goes out of step.
        composer.endReplaceGroup();
        return haptics;
    }
}
