/*
 * Composable body that draws the status icon at 18 dp, tinted with the theme's state icon tint.
 * invoke unpacks the generic Composer and change-flag arguments, delegates to Content and returns
 * Unit.
 */
package app.ui.components;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.unit.Dp;

import d5.Unit;

import kotlin.jvm.functions.Function2;

import app.ui.theme.AppTheme;

/* compiled from: StateView.kt */
public final class StateViewIconLambda implements Function2 {
    public static final StateViewIconLambda INSTANCE = new StateViewIconLambda();

    public final void Content(Composer $this$_anonymous_, int $changed) {
        // The icon is drawn unless the low two bits of $changed equal 2 and the composer is
        // skipping. When skipping, skipToGroupEnd moves past the existing group.
        if ((($changed & 3) != 2 || !$this$_anonymous_.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1891427837, $changed, -1, "com.ad.app.ui.components.ComposableSingletons$StateViewKt.lambda-1.<anonymous> (StateView.kt:216)");
            }
            ImageVector value$iv = AppIcons.instance.getStatusIcon();
            long tint = AppTheme.instance.getColors($this$_anonymous_, 6).getStateIconTint();
            Modifier.Companion companion = Modifier.Companion;
            ConfiguredIcon.drawIcon(value$iv, null, SizeKt.size_3ABfNKs(companion, Dp.constructor_impl((float) 18)), tint, null, $this$_anonymous_, 438, 16);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $this$_anonymous_.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        Content((Composer) p1, (int) ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
