/*
 * Holds two singleton composable lambdas, built once in the static initializer, that wrap the
 * reading-label and related-title content objects. The numeric keys match the trace keys those
 * contents report.
 */
package app.article;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class ArticleComposables {
    public static Function2 readingLabelLambda;
    public static Function2 relatedTitleLambda;
    public static final ArticleComposables instance = new ArticleComposables();

    static {
        // The false argument creates these lambdas as untracked, so the same instances are shared
        // by every caller.
        readingLabelLambda = ComposableLambdaKt.composableLambdaInstance(149015513, false, ReadingLabelContent.instance);
        relatedTitleLambda = ComposableLambdaKt.composableLambdaInstance(-1973439152, false, RelatedTitleContent.instance);
    }

    public final Function2 getReadingLabelLambda() {
        return readingLabelLambda;
    }

    public final Function2 getRelatedTitleLambda() {
        return relatedTitleLambda;
    }
}
