/*
 * Composable body that draws the compact app icon at 13 dp, tinted with the theme's secondary
 * tint. invoke adapts the generic two-argument call by casting the first argument to a Composer
 * and unboxing the change flags, then returns Unit.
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

/* compiled from: Cards.kt */
public final class CardsIconLambda implements Function2 {
    public static final CardsIconLambda INSTANCE = new CardsIconLambda();

    public final void Content(Composer $this$_anonymous_, int $changed) {
        // The body is skipped only when the low two bits of $changed equal 2 and the composer
        // reports that it may skip. In every other case the icon is emitted.
        if ((($changed & 3) != 2 || !$this$_anonymous_.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1414069222, $changed, -1, "com.ad.app.ui.components.ComposableSingletons$CardsKt.lambda-1.<anonymous> (Cards.kt:226)");
            }
            ImageVector value$iv = AppIcons.instance.getCompactIcon();
            long tint = AppTheme.instance.getColors($this$_anonymous_, 6).getSecondaryTint();
            Modifier.Companion companion = Modifier.Companion;
            ConfiguredIcon.drawIcon(value$iv, null, SizeKt.size_3ABfNKs(companion, Dp.constructor_impl((float) 13)), tint, null, $this$_anonymous_, 438, 16);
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
