/*
 * Composable body that draws an EmptyState with the Reading icon. It is called through the generic
 * Function2 interface with a Composer and an int of changed flags.
 */
package app.article;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.ui.components.EmptyState;
import app.ui.components.IconSet;

public final class ReadingLabelContent implements Function2 {
    public static final ReadingLabelContent instance = new ReadingLabelContent();

    public final void content(Composer composer, int i) {
        // A low bit pair equal to 2 marks the inputs as unchanged; only then, and only if the
        // composer allows skipping, is the group skipped via skipToGroupEnd.
        if ((i & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(149015513, i, -1, "com.ad.app.ui.screens.article.ComposableSingletons$ArticleScreenKt.lambda-1.<anonymous> (ArticleScreen.kt:284)");
            }
            EmptyState.render(IconSet.Reading, null, 1, 0, null, composer, 390, 26);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Unboxes the changed flags from any Number; the result is always Unit.
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }
}
