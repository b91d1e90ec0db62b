/*
 * Collects fixed layout measurements as Dp values held in raw floats, all set once when the class
 * loads. Dp.constructor_impl only tags a number as dp, so each float equals the number listed,
 * while Compose APIs expect it as Dp. Only getMinimumTouchSize computes anything, and it does so on
 * every call. Fields without a getter are read through their public static name.
 */
package app.ui.theme;

import androidx.compose.ui.unit.Dp;

import app.model.x3_2;

/**
 * Reached through the instance singleton or the static fields; the getters return the same values.
 */
public final class SizeTokens {
    public static final SizeTokens instance = new SizeTokens();

    /**
     * Set in its declaration, which runs before the static block because static initializers run
     * in textual order.
     */
    public static final float tileWidth = Dp.constructor_impl(176);

    /**
     * spaceXxs through spaceHuge form a rising scale of 4, 8, 12, 16, 20, 24, 32 and 40 dp. Each
     * step is 4 dp up to spaceXl and 8 dp after it.
     */
    public static final float spaceXxs;

    public static final float spaceXs;

    public static final float spaceS;

    public static final float spaceM;

    public static final float spaceL;

    public static final float spaceXl;

    public static final float spaceXxl;

    public static final float spaceHuge;

    /**
     * At 6 dp this sits between spaceXxs (4) and spaceXs (8), so it is not one of that scale's 4
     * dp steps.
     */
    public static final float spaceXxxs;

    /**
     * At 10 dp this sits between spaceXs and spaceS; tinyGap holds the same 10.
     */
    public static final float spaceSm;

    /**
     * Holds the same 20 dp as spaceL but is a separate field, so changing one leaves the other as
     * it is.
     */
    public static final float sectionGap;

    /**
     * contentMaxWidth (480) and dialogMaxWidth (560) are larger than every other token here except
     * pillRadius.
     */
    public static final float contentMaxWidth;

    public static final float dialogMaxWidth;

    public static final float iconTextGap;

    public static final float chipPadding;

    public static final float edgeInset;

    public static final float hairlineGap;

    public static final float listItemGap;

    public static final float iconSizeSm;

    public static final float iconSizeMd;

    /**
     * 999 dp is more than half of every height in this class. The tallest, imageHeight at 200,
     * needs only 100 to get fully round ends.
     */
    public static final float pillRadius;

    public static final float iconButton;

    public static final float labelGap;

    /**
     * touchMin, buttonHeight, fabSize and sheetHandle all hold 48 dp, while minButtonHeight and
     * tabHeight hold 44. These are independent fields, so keeping them in step must be done by
     * hand.
     */
    public static final float touchMin;

    public static final float buttonHeight;

    public static final float fabSize;

    public static final float avatarLg;

    public static final float cornerSm;

    public static final float dotSize;

    public static final float rowHeight;

    public static final float imageHeight;

    public static final float sheetHandle;

    public static final float minButtonHeight;

    public static final float inputHeight;

    public static final float avatarSize;

    public static final float navBarHeight;

    public static final float bodyGap;

    public static final float tinyGap;

    public static final float thumbnailSize;

    public static final float chipHeight;

    public static final float dotPadding;

    public static final float gap12;

    public static final float cardPadding;

    public static final float screenPadding;

    public static final float iconLg;

    public static final float sheetPadding;

    public static final float badgeSize;

    public static final float avatarSizeSm;

    public static final float tabHeight;

    public static final float heroHeight;

    public static final float logoSize;

    public static final float cardMinHeight;

    public static final float borderWidth;

    public static final float listGap;

    public static final float contentPadding;

    static {
        // Each final field is written exactly once here, so the order of these lines can change as
        // long as none of them reads another field.
        spaceXxs = Dp.constructor_impl(4);
        spaceXs = Dp.constructor_impl(8);
        spaceS = Dp.constructor_impl(12);
        spaceM = Dp.constructor_impl(16);
        spaceL = Dp.constructor_impl(20);
        spaceXl = Dp.constructor_impl(24);
        spaceXxl = Dp.constructor_impl(32);
        spaceHuge = Dp.constructor_impl(40);
        spaceXxxs = Dp.constructor_impl(6);
        spaceSm = Dp.constructor_impl(10);
        sectionGap = Dp.constructor_impl(20);
        contentMaxWidth = Dp.constructor_impl(480);
        dialogMaxWidth = Dp.constructor_impl(560);
        iconTextGap = Dp.constructor_impl(12);
        chipPadding = Dp.constructor_impl(12);
        edgeInset = Dp.constructor_impl(16);
        hairlineGap = Dp.constructor_impl(5);
        listItemGap = Dp.constructor_impl(12);
        iconSizeSm = Dp.constructor_impl(18);
        iconSizeMd = Dp.constructor_impl(24);
        pillRadius = Dp.constructor_impl(999);
        iconButton = Dp.constructor_impl(32);
        labelGap = Dp.constructor_impl(14);
        touchMin = Dp.constructor_impl(48);
        buttonHeight = Dp.constructor_impl(48);
        fabSize = Dp.constructor_impl(48);
        avatarLg = Dp.constructor_impl(72);
        cornerSm = Dp.constructor_impl(12);
        // dotSize and badgeSize are both 26 dp, and avatarSize, iconButton and logoSize are all
        // 32.
        dotSize = Dp.constructor_impl(26);
        rowHeight = Dp.constructor_impl(52);
        imageHeight = Dp.constructor_impl(200);
        sheetHandle = Dp.constructor_impl(48);
        minButtonHeight = Dp.constructor_impl(44);
        inputHeight = Dp.constructor_impl(36);
        avatarSize = Dp.constructor_impl(32);
        navBarHeight = Dp.constructor_impl(52);
        bodyGap = Dp.constructor_impl(14);
        tinyGap = Dp.constructor_impl(10);
        thumbnailSize = Dp.constructor_impl(120);
        chipHeight = Dp.constructor_impl(36);
        dotPadding = Dp.constructor_impl(4);
        // At 12 dp this equals spaceS, iconTextGap, chipPadding, listItemGap and cornerSm.
        gap12 = Dp.constructor_impl(12);
        cardPadding = Dp.constructor_impl(16);
        screenPadding = Dp.constructor_impl(18);
        iconLg = Dp.constructor_impl(22);
        sheetPadding = Dp.constructor_impl(24);
        badgeSize = Dp.constructor_impl(26);
        avatarSizeSm = Dp.constructor_impl(36);
        tabHeight = Dp.constructor_impl(44);
        heroHeight = Dp.constructor_impl(72);
        logoSize = Dp.constructor_impl(32);
        cardMinHeight = Dp.constructor_impl(88);
        borderWidth = Dp.constructor_impl(2);
        listGap = Dp.constructor_impl(8);
        contentPadding = Dp.constructor_impl(16);
    }

    /**
     * Most tokens have a getter. sectionGap, iconTextGap, chipPadding and the other fields without
     * one are read through the static field.
     */
    public final float getTileWidth() {
        return tileWidth;
    }

    public final float getSpaceXxs() {
        return spaceXxs;
    }

    public final float getSpaceXs() {
        return spaceXs;
    }

    public final float getSpaceS() {
        return spaceS;
    }

    public final float getSpaceM() {
        return spaceM;
    }

    public final float getSpaceL() {
        return spaceL;
    }

    public final float getSpaceXl() {
        return spaceXl;
    }

    public final float getSpaceXxl() {
        return spaceXxl;
    }

    public final float getSpaceHuge() {
        return spaceHuge;
    }

    public final float getSpaceXxxs() {
        return spaceXxxs;
    }

    public final float getSpaceSm() {
        return spaceSm;
    }

    public final float getContentMaxWidth() {
        return contentMaxWidth;
    }

    public final float getDialogMaxWidth() {
        return dialogMaxWidth;
    }

    public final float getHairlineGap() {
        return hairlineGap;
    }

    public final float getListItemGap() {
        return listItemGap;
    }

    public final float getIconSizeSm() {
        return iconSizeSm;
    }

    public final float getIconSizeMd() {
        return iconSizeMd;
    }

    public final float getPillRadius() {
        return pillRadius;
    }

    public final float getIconButton() {
        return iconButton;
    }

    public final float getTouchMin() {
        return touchMin;
    }

    public final float getButtonHeight() {
        return buttonHeight;
    }

    public final float getFabSize() {
        return fabSize;
    }

    public final float getAvatarLg() {
        return avatarLg;
    }

    public final float getDotSize() {
        return dotSize;
    }

    public final float getRowHeight() {
        return rowHeight;
    }

    public final float getImageHeight() {
        return imageHeight;
    }

    public final float getAvatarSize() {
        return avatarSize;
    }

    public final float getNavBarHeight() {
        return navBarHeight;
    }

    public final float getThumbnailSize() {
        return thumbnailSize;
    }

    public final float getChipHeight() {
        return chipHeight;
    }

    public final float getDotPadding() {
        return dotPadding;
    }

    public final float getCardPadding() {
        return cardPadding;
    }

    public final float getScreenPadding() {
        return screenPadding;
    }

    public final float getIconLg() {
        return iconLg;
    }

    public final float getAvatarSizeSm() {
        return avatarSizeSm;
    }

    public final float getTabHeight() {
        return tabHeight;
    }

    public final float getHeroHeight() {
        return heroHeight;
    }

    public final float getLogoSize() {
        return logoSize;
    }

    public final float getCardMinHeight() {
        return cardMinHeight;
    }

    /**
     * Not a constant: it wraps x3_2.a.h() as Dp on every call, so the result follows whatever that
     * call returns at the time, and nothing is cached.
     */
    public final float getMinimumTouchSize() {
        return Dp.constructor_impl(x3_2.a.h());
    }
}
