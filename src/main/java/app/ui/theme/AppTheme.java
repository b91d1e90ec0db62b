/*
 * Reads the current theme colors, typography and dimensions from composition locals, so each
 * getter must be called during composition with the active Composer. Each getter wraps one consume
 * call in optional trace events and casts the result to its token type.
 */
package app.ui.theme;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

public final class AppTheme {
    public static final AppTheme instance = new AppTheme();

    public AppColors getColors(Composer $composer, int $changed) {
        Object it;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1961001515, $changed, -1, "com.ad.app.ui.theme.AppTheme.<get-colors> (Theme.kt:104)");
        }
        // With no enclosing provider, this falls back to ColorsLocal's default. The trace start
        // and end pair fire only while tracing is active, and $changed is used only for tracing.
        it = $composer.consume(ColorsLocal.getLocalColors());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return (AppColors) it;
    }

    public ThemeTypography getType(Composer $composer, int $changed) {
        Object it;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1329515030, $changed, -1, "com.ad.app.ui.theme.AppTheme.<get-type> (Theme.kt:109)");
        }
        it = $composer.consume(ThemeLocals.getType());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return (ThemeTypography) it;
    }

    public AppDimens getDimens(Composer $composer, int $changed) {
        Object it;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-739974563, $changed, -1, "com.ad.app.ui.theme.AppTheme.<get-dimens> (Theme.kt:115)");
        }
        it = $composer.consume(ThemeLocals.getDimens());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return (AppDimens) it;
    }
}
