/*
 * The theme's layout dimensions: page insets, list and section spacing, touch and control sizes,
 * each taken from SizeTokens. Screens read one role under several names; each name below returns
 * its role's token.
 */
package app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.theme.SizeTokens

/**
 * Every member except dividerHeight is a getter, so each read asks SizeTokens again instead of
 * keeping a value from first use. Aliases read through their role's base member: screenPadding
 * reads pagePadding, which reads SizeTokens.screenPadding. Pointing a base at another token
 * therefore moves all of its aliases with it.
 */
object AppDimens {
    // Horizontal page insets.
    val pagePadding: Dp get() = SizeTokens.screenPadding
    /**
     * Every name from here through listItemHorizontalPadding is the same horizontal inset. The
     * start and end names return equal values, so one side can't differ without a new member.
     */
    val screenPadding: Dp get() = pagePadding
    val screenHorizontal: Dp get() = pagePadding
    val screen: Dp get() = pagePadding
    val pageStart: Dp get() = pagePadding
    val pageEnd: Dp get() = pagePadding
    val pagePaddingStart: Dp get() = pagePadding
    val pagePaddingEnd: Dp get() = pagePadding
    val screenPaddingStart: Dp get() = pagePadding
    val screenPaddingEnd: Dp get() = pagePadding
    val screenStart: Dp get() = pagePadding
    val screenEnd: Dp get() = pagePadding
    val contentPaddingStart: Dp get() = pagePadding
    val contentPaddingEnd: Dp get() = pagePadding
    val contentStart: Dp get() = pagePadding
    val contentEnd: Dp get() = pagePadding
    val gutterStart: Dp get() = pagePadding
    val gutterEnd: Dp get() = pagePadding
    val paddingStart: Dp get() = pagePadding
    val paddingEnd: Dp get() = pagePadding
    val padStart: Dp get() = pagePadding
    val padEnd: Dp get() = pagePadding
    val start: Dp get() = pagePadding
    val end: Dp get() = pagePadding
    val listItemHorizontalPadding: Dp get() = pagePadding
    /**
     * navEdgeInset reads its own token, edgeInset, so it does not follow pagePadding or any of its
     * aliases.
     */
    val navEdgeInset: Dp get() = SizeTokens.edgeInset

    // Top and vertical page insets.
    val pageTop: Dp get() = SizeTokens.spaceS
    val pagePaddingTop: Dp get() = pageTop
    val screenPaddingTop: Dp get() = pageTop
    val screenTop: Dp get() = pageTop
    val contentPaddingTop: Dp get() = pageTop
    val contentTop: Dp get() = pageTop
    val paddingTop: Dp get() = pageTop
    val titleTopPadding: Dp get() = pageTop
    /**
     * The vertical names return only the top inset. Padding a page vertically with pageVertical
     * gives spaceS at the bottom too, not pageBottom's spaceXl.
     */
    val pageVertical: Dp get() = pageTop
    val screenPaddingVertical: Dp get() = pageTop
    val listPaddingVertical: Dp get() = pageTop

    // Bottom page insets.
    val pageBottom: Dp get() = SizeTokens.spaceXl
    val pagePaddingBottom: Dp get() = pageBottom
    val screenPaddingBottom: Dp get() = pageBottom
    val screenBottom: Dp get() = pageBottom
    val contentPaddingBottom: Dp get() = pageBottom
    val contentBottom: Dp get() = pageBottom
    val bottomPadding: Dp get() = pageBottom
    val paddingBottom: Dp get() = pageBottom
    /**
     * ListBottomPadding and LoadingPadding are ordinary properties despite their capitals, and
     * both equal pageBottom.
     */
    val ListBottomPadding: Dp get() = pageBottom
    val LoadingPadding: Dp get() = pageBottom

    // Spacing between the items of a list or column.
    val itemSpacing: Dp get() = SizeTokens.listItemGap
    val itemGap: Dp get() = itemSpacing
    val listItemSpacing: Dp get() = itemSpacing
    val spacing: Dp get() = itemSpacing
    val gap: Dp get() = itemSpacing
    val cardGap: Dp get() = itemSpacing
    val rowGap: Dp get() = itemSpacing
    val columnGap: Dp get() = itemSpacing
    val fieldGap: Dp get() = itemSpacing
    val buttonSpacing: Dp get() = itemSpacing
    /**
     * iconSpacing and labelGap read their own tokens, so they do not change with itemSpacing.
     */
    val iconSpacing: Dp get() = SizeTokens.iconTextGap
    val labelGap: Dp get() = SizeTokens.labelGap

    // Spacing between sections.
    val sectionGap: Dp get() = SizeTokens.sectionGap
    val sectionSpacing: Dp get() = sectionGap
    val section: Dp get() = sectionGap

    // The spacing scale.
    val spacingTiny: Dp get() = SizeTokens.spaceXxs
    val tightGap: Dp get() = spacingTiny
    val hintGap: Dp get() = spacingTiny
    val textSpacing: Dp get() = spacingTiny
    val tagPadding: Dp get() = spacingTiny
    val spacingSmall: Dp get() = SizeTokens.spaceXs
    val spaceSmall: Dp get() = spacingSmall
    val gapS: Dp get() = spacingSmall
    val gapSmall: Dp get() = spacingSmall
    val sm: Dp get() = spacingSmall
    val compact: Dp get() = spacingSmall
    val tagSpacing: Dp get() = spacingSmall
    val tabSpacing: Dp get() = spacingSmall
    val sloganSpacing: Dp get() = spacingSmall
    /**
     * spaceSm and space_S read two different tokens, spaceSm and spaceS. space_S reads the same
     * token as pageTop but is not an alias of it.
     */
    val spaceSm: Dp get() = SizeTokens.spaceSm
    val space_S: Dp get() = SizeTokens.spaceS
    val spacingMedium: Dp get() = SizeTokens.spaceM
    val spaceMedium: Dp get() = spacingMedium
    val spaceMd: Dp get() = spacingMedium
    val spaceM: Dp get() = spacingMedium
    val gapM: Dp get() = spacingMedium
    val md: Dp get() = spacingMedium
    val medium: Dp get() = spacingMedium
    val spacingLarge: Dp get() = SizeTokens.spaceL
    val gapL: Dp get() = spacingLarge
    val lg: Dp get() = spacingLarge
    val space_L: Dp get() = spacingLarge
    /**
     * gapXl reads spaceXl directly, the same token pageBottom reads, so the two come apart if
     * pageBottom is pointed elsewhere.
     */
    val gapXl: Dp get() = SizeTokens.spaceXl

    // Card and content padding.
    val cardPadding: Dp get() = SizeTokens.cardPadding
    /**
     * padding and paddingAll are card padding. contentPadding reads a separate token and is not an
     * alias of cardPadding.
     */
    val padding: Dp get() = cardPadding
    val paddingAll: Dp get() = cardPadding
    val adPadding: Dp get() = cardPadding
    val contentPadding: Dp get() = SizeTokens.contentPadding

    // Touch targets, buttons and rows.
    val minTapTarget: Dp get() = SizeTokens.touchMin
    val touchTarget: Dp get() = minTapTarget
    val touchMinHeight: Dp get() = minTapTarget
    /**
     * navButtonDefault is the minimum touch size, not buttonHeight.
     */
    val navButtonDefault: Dp get() = minTapTarget
    val buttonHeight: Dp get() = SizeTokens.buttonHeight
    val button_height: Dp get() = buttonHeight
    val tabHeight: Dp get() = SizeTokens.tabHeight
    /**
     * The three row names share one token. cardMinHeight and maxContentWidth each have a token of
     * their own.
     */
    val rowMinHeight: Dp get() = SizeTokens.rowHeight
    val listRowMinHeight: Dp get() = rowMinHeight
    val listItemMinHeight: Dp get() = rowMinHeight
    val cardMinHeight: Dp get() = SizeTokens.cardMinHeight
    val maxContentWidth: Dp get() = SizeTokens.contentMaxWidth

    // Icons, avatars, corners and lines.
    val iconSize: Dp get() = SizeTokens.iconSizeMd
    val icon: Dp get() = iconSize
    val iconSizeSmall: Dp get() = SizeTokens.iconSizeSm
    val iconLg: Dp get() = SizeTokens.iconLg
    val avatarLg: Dp get() = SizeTokens.avatarLg
    val avatarSize: Dp get() = SizeTokens.avatarSize
    /**
     * cornerRadius, and radius through it, is the small corner token, cornerSm.
     */
    val cornerRadius: Dp get() = SizeTokens.cornerSm
    val radius: Dp get() = cornerRadius
    /**
     * dividerHeight is a stored value fixed at 1 dp when the object initialises, the one size not
     * taken from SizeTokens.
     */
    val dividerHeight: Dp = 1.dp
}
