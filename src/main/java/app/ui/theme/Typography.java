/*
 * Defines the named text styles and touch-target sizes as static maps built once at class load.
 * Keys are plain strings, so a misspelled key finds nothing rather than failing to compile.
 * Several names share identical numbers, and because TextStyle2 compares by value, those entries
 * are equal.
 */
package app.ui.theme;

import e5.q0_2;

import d5.s_2;

import java.util.Map;

public final class Typography {
    public static final Typography instance = new Typography();

    public static final int baseGrid = 8;

    /**
     * Raw Map from style name to TextStyle2; callers must cast the values they read.
     */
    public static final Map textStyles;

    /**
     * Raw Map from size key to AdSlot, holding the keys lg, md, sm and xs.
     */
    public static final Map touchTargets;

    static {
        Map mapOf;
        // Line height exceeds size in every entry, for example body at 14 with a line height of
        // 24, a gap of 10. Tracking is negative only for display, the hero styles, headline,
        // dialogTitle, price and articleTitle.
        mapOf = q0_2.j(
                s_2.a("display", new TextStyle2(34.0f, 38.0f, 700, -0.025f)),
                s_2.a("h1", new TextStyle2(28.0f, 36.0f, 700, 0.0f)),
                s_2.a("h2", new TextStyle2(20.0f, 28.0f, 700, 0.01f)),
                s_2.a("h3", new TextStyle2(14.5f, 20.0f, 600, 0.0f)),
                s_2.a("section", new TextStyle2(16.0f, 22.0f, 700, 0.01f)),
                s_2.a("body", new TextStyle2(14.0f, 24.0f, 400, 0.0f)),
                s_2.a("read", new TextStyle2(16.0f, 29.0f, 400, 0.0f)),
                s_2.a("readBody", new TextStyle2(14.0f, 24.0f, 400, 0.0f)),
                s_2.a("cap", new TextStyle2(11.5f, 18.0f, 400, 0.0f)),
                s_2.a("overline", new TextStyle2(9.5f, 14.0f, 600, 0.0f)),
                s_2.a("micro", new TextStyle2(11.0f, 16.0f, 400, 0.0f)),
                s_2.a("heroNum", new TextStyle2(34.0f, 38.0f, 700, -0.025f)),
                s_2.a("heroInput", new TextStyle2(34.0f, 38.0f, 700, -0.025f)),
                s_2.a("headline", new TextStyle2(20.0f, 28.0f, 700, -0.01f)),
                s_2.a("bodyCopy", new TextStyle2(14.0f, 24.0f, 400, 0.0f)),
                s_2.a("label", new TextStyle2(13.0f, 18.0f, 500, 0.0f)),
                s_2.a("buttonLg", new TextStyle2(14.0f, 20.0f, 700, 0.0f)),
                s_2.a("buttonMd", new TextStyle2(13.0f, 18.0f, 700, 0.0f)),
                s_2.a("buttonSm", new TextStyle2(12.0f, 17.0f, 700, 0.0f)),
                s_2.a("buttonXs", new TextStyle2(12.0f, 16.0f, 700, 0.0f)),
                s_2.a("tab", new TextStyle2(10.0f, 14.0f, 600, 0.0f)),
                s_2.a("filter", new TextStyle2(11.5f, 16.0f, 600, 0.0f)),
                s_2.a("segment", new TextStyle2(12.0f, 16.0f, 600, 0.0f)),
                s_2.a("dialogTitle", new TextStyle2(20.0f, 28.0f, 700, -0.01f)),
                s_2.a("emptyTitle", new TextStyle2(16.0f, 22.0f, 700, 0.0f)),
                s_2.a("price", new TextStyle2(24.0f, 30.0f, 700, -0.02f)),
                s_2.a("articleTitle", new TextStyle2(26.0f, 38.0f, 700, -0.015f))
        );
        textStyles = mapOf;
        // Each AdSlot takes two ints, and both fall from lg to xs: from 48 and 22 down to 32 and
        // 12.
        touchTargets = q0_2.j(
                s_2.a("lg", new AdSlot(48, 22)),
                s_2.a("md", new AdSlot(44, 16)),
                s_2.a("sm", new AdSlot(36, 14)),
                s_2.a("xs", new AdSlot(32, 12))
        );
    }

    public final Map getTextStyles() {
        return textStyles;
    }

    public final Map getTouchTargets() {
        return touchTargets;
    }
}
