package app.ui.theme;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

/**
 * Holds an optional animation override for Motion.isAnimationsEnabled. The null default means no
 * override, so the system setting decides.
 */
public abstract class ReduceMotion {
    public static final ProvidableCompositionLocal localReduceMotion = CompositionLocalKt.staticCompositionLocalOf(ReduceMotion::defaultReduceMotion);

    public static final Boolean defaultReduceMotion() {
        return null;
    }

    public static final ProvidableCompositionLocal getLocalReduceMotion() {
        return localReduceMotion;
    }
}
