package app.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Two fixed colors kept as packed longs, since Compose Color is an inline class over a long.
 */
public final class NeutralColors {
    public static final NeutralColors instance = new NeutralColors();

    public static final long ink = ColorKt.Color(4279506975L);

    public static final long paper = ColorKt.Color(4294967295L);

    public final long getInk() {
        return ink;
    }

    public final long getPaper() {
        return paper;
    }
}
