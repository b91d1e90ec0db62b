/*
 * Supplies two shared easing curves and decides whether animations run. It prefers an override
 * from the ReduceMotion local and otherwise reads the system animator duration scale, remembered
 * per Context.
 */
package app.ui.theme;

import android.content.Context;
import android.provider.Settings;

import androidx.compose.animation.core.CubicBezierEasing;
import androidx.compose.animation.core.Easing;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class Motion {
    public static final Motion instance = new Motion();

    /**
     * The x control points 0.42 and 0.58 mirror about 0.5, so speeding up and slowing down take
     * equal time.
     */
    public static final Easing easeInOut = new CubicBezierEasing(0.42f, 0.0f, 0.58f, 1.0f);

    /**
     * Both x control points sit at 0.2 and the first y at 0.8, so the curve rises steeply and then
     * eases slowly into its end.
     */
    public static final Easing easeOut = new CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f);

    public final Easing getEaseInOut() {
        return easeInOut;
    }

    public final Easing getEaseOut() {
        return easeOut;
    }

    public final boolean isAnimationsEnabled(Composer $composer, int $changed) {
        Object obj;
        Boolean override;
        Object it;
        Context context;
        Object remembered;
        $composer.startReplaceGroup(-84684738);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-84684738, $changed, -1, "com.ad.app.ui.theme.Motion.animationsEnabled (Motion.kt:64)");
        }
        it = $composer.consume(ReduceMotion.getLocalReduceMotion());
        override = (Boolean) it;
        // A provided Boolean is returned as it is, with true meaning animations run. The trace and
        // group are closed before the early return so the Composer's groups stay balanced.
        if (override != null) {
            boolean bl = override.booleanValue();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            $composer.endReplaceGroup();
            return bl;
        }
        context = (Context) $composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        $composer.startReplaceGroup(-1727450600);
        boolean changed = $composer.changed(context);
        remembered = $composer.rememberedValue();
        // The settings read runs only when context changes or nothing has been remembered yet, so
        // a later change to the system setting is not seen under the same Context. A missing
        // setting defaults to 1.0, which counts as enabled.
        if (changed || remembered == Composer.Companion.getEmpty()) {
            // Animations are off when the system animator duration scale is 0.
            Object object = Settings.Global.getFloat(context.getContentResolver(), "animator_duration_scale", 1.0f) > 0.0f;
            obj = object;
            $composer.updateRememberedValue(obj);
        } else {
            obj = remembered;
        }
        override = (Boolean) obj;
        $composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceGroup();
        return override;
    }
}
