/*
 * Plain int spacing values with no Dp wrapping, so callers must apply a unit themselves. The
 * static block assigns them out of declaration order, which has no effect because none reads
 * another.
 */
package app.ui.theme;

public final class ComponentSpacing {
    public static final ComponentSpacing instance = new ComponentSpacing();

    public static final int paddingXs;

    public static final int paddingSm;

    public static final int paddingMd;

    public static final int controlHeight;

    static {
        paddingSm = 12;
        controlHeight = 36;
        paddingXs = 8;
        paddingMd = 10;
    }

    public final int getPaddingXs() {
        return paddingXs;
    }

    public final int getPaddingSm() {
        return paddingSm;
    }

    public final int getPaddingMd() {
        return paddingMd;
    }

    public final int getControlHeight() {
        return controlHeight;
    }
}
