/*
 * Composable body that emits the tab banner ad. invoke casts its generic arguments to a Composer
 * and change flags, runs Content and returns Unit.
 */
package app.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import d5.Unit;

import kotlin.jvm.functions.Function2;

/* compiled from: TabBar.kt */
public final class TabBarLambda implements Function2 {
    public static final TabBarLambda INSTANCE = new TabBarLambda();

    public final void Content(Composer $this$_anonymous_, int $changed) {
        // The banner is emitted unless the low two bits of $changed equal 2 and the composer is
        // skipping.
        if ((($changed & 3) != 2 || !$this$_anonymous_.getSkipping())) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1086789130, $changed, -1, "com.ad.app.ui.components.ComposableSingletons$TabBarKt.lambda-1.<anonymous> (TabBar.kt:217)");
            }
            BannerAdKt.TabBannerAd(null, $this$_anonymous_, 0, 1);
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
