/*
 * Composable body for the related-titles header: a spacer, a clickable title card and a smaller
 * spacer, styled from the BrandStyle read from LocalAppTheme. It uses the same skip rule as the
 * other singleton content: it redraws unless the low pair of the changed bits is 2 and the
 * composer is skipping.
 */
package app.article;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.model.BrandStyle;

import app.ui.components.ClickableCard;

import app.ui.theme.LocalAppTheme;

import app.ui.theme.SizeTokens;

public final class RelatedTitleContent implements Function2 {
    public static final RelatedTitleContent instance = new RelatedTitleContent();

    public final void content(Composer composer, int i) {
        if ((i & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1973439152, i, -1, "com.ad.app.ui.screens.article.ComposableSingletons$ArticleScreenKt.lambda-2.<anonymous> (ArticleScreen.kt:288)");
            }
            Modifier.Companion companion = Modifier.Companion;
            // The spacer height comes from the article page's section_gap dimension, with the
            // header page's section_gap given as the default. That default is read from the style
            // before the call, even when the article page has its own value.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(companion, Dp.constructor_impl(((BrandStyle) composer.consume(LocalAppTheme.getLocalStyle())).getPage("article").getDimenOrDefault("section_gap", ((BrandStyle) composer.consume(LocalAppTheme.getLocalStyle())).getHeaderPage().getDimen("section_gap")))), composer, 0);
            // The title text comes from the article page's related_title entry, so it follows
            // whatever brand style is in scope.
            ClickableCard.titleCard(((BrandStyle) composer.consume(LocalAppTheme.getLocalStyle())).getPage("article").getText("related_title"), null, null, null, null, composer, 0, 30);
            // A fixed small-space token separates the title from the content below and does not
            // change with the brand style.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(companion, SizeTokens.instance.getSpaceSm()), composer, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        content((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }
}
