/*
 * The colour roles of the theme. The constructor holds one value per role that
 * app.theme.buildColorScheme copies from a brand style's palette and status colours; light() and
 * dark() are the built-in schemes used when no brand style is present. The properties in the body
 * are the other names screens read for the same roles, each returning its role's value (the tint
 * and overlay ones derive theirs from it).
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Equality, hashCode and copy come from the constructor roles alone. Every body property is a
 * getter, so copy(text = x) recolours all names that read text, and two schemes with equal roles
 * compare equal.
 */
data class AppColors(
    val primary: Color,
    val emphasis: Color,
    val accent: Color,
    val selection: Color,
    val onEmphasis: Color,
    val secondary: Color,
    val onSecondary: Color,
    val background: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val surfaceVariant: Color,
    val text: Color,
    val title: Color,
    val subtitle: Color,
    val textMuted: Color,
    val divider: Color,
    val border: Color,
    val controlBorder: Color,
    val heroFrom: Color,
    val heroMid: Color,
    val heroTo: Color,
    val heroText: Color,
    val heroMuted: Color,
    val assetFrom: Color,
    val assetMid: Color,
    val assetTo: Color,
    val assetText: Color,
    val assetMuted: Color,
    val reward: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val inputBackground: Color,
    val placeholder: Color,
    val icon: Color,
    val link: Color,
    val buttonBackground: Color,
    val secondaryBackground: Color,
    val secondaryText: Color,
    val headerBackground: Color,
    val headerTitle: Color,
    val headerSubtitle: Color,
    val headerIcon: Color,
    val tagBackground: Color,
    val tagText: Color,
    val tagSelectedBackground: Color,
    val tagSelectedText: Color,
    val navBackground: Color,
    val navDivider: Color,
    val navSelectedIcon: Color,
    val navSelectedText: Color,
    val navIcon: Color,
    val navText: Color,
    val navIndicator: Color,
) {
    // Body text.
    val textPrimary: Color get() = text
    /**
     * Each alias is recomputed on every read, not stored. To recolour one name alone, it has to
     * become its own constructor role with a value in light(), dark() and buildColorScheme.
     */
    val textColor: Color get() = text
    val textBody: Color get() = text
    val primaryText: Color get() = text
    val bodyText: Color get() = text
    val bodyColor: Color get() = text
    val cardText: Color get() = text
    val valueColor: Color get() = text
    val valueText: Color get() = text
    val onSurface: Color get() = text
    /**
     * Pairs with segmentActive, which reads surface, so an active segment shows body text on a
     * raised surface.
     */
    val segmentActiveText: Color get() = text

    // Titles.
    val textTitle: Color get() = title
    val titleColor: Color get() = title
    val titleText: Color get() = title
    val textStrong: Color get() = title
    val textEmphasis: Color get() = title
    /**
     * Reads title, not reward or any other warm-named role.
     */
    val warmDeep: Color get() = title

    // Secondary text.
    val textSecondary: Color get() = secondaryText
    /**
     * Reads secondaryText, not subtitle. Both built-in schemes give the two the same value, so
     * they look alike unless a brand style sets them apart.
     */
    val onSurfaceVariant: Color get() = secondaryText
    val lineText: Color get() = secondaryText
    val label: Color get() = subtitle
    val labelColor: Color get() = subtitle
    val labelText: Color get() = subtitle
    val highlightLabel: Color get() = subtitle
    val sloganColor: Color get() = subtitle

    // Muted text and icons.
    val textTertiary: Color get() = textMuted
    val tertiaryText: Color get() = textMuted
    /**
     * tertiary is a muted-text name here, not a third brand colour beside secondary.
     */
    val tertiary: Color get() = textMuted
    val muted: Color get() = textMuted
    val mutedText: Color get() = textMuted
    val mutedColor: Color get() = textMuted
    val mutedForeground: Color get() = textMuted
    val subtext: Color get() = textMuted
    val subtleText: Color get() = textMuted
    val noteColor: Color get() = textMuted
    val onMuted: Color get() = textMuted
    /**
     * The muted icon names read textMuted, not the icon role, so they follow muted text instead of
     * icons.
     */
    val iconMuted: Color get() = textMuted
    val mutedIcon: Color get() = textMuted

    // Hints and disabled content.
    val hint: Color get() = placeholder
    val textHint: Color get() = placeholder
    val hintColor: Color get() = placeholder
    /**
     * disabled and textDisabled share the placeholder role, so disabled content and input hints
     * always look the same.
     */
    val disabled: Color get() = placeholder
    val textDisabled: Color get() = placeholder
    val onPlaceholder: Color get() = placeholder

    // The brand colour.
    val brand: Color get() = primary
    val brandPrimary: Color get() = primary
    val brandSolid: Color get() = primary
    /**
     * brandDeep and brandSolid are plain primary too; no darker shade is derived.
     */
    val brandDeep: Color get() = primary
    val brandText: Color get() = primary
    val brandForeground: Color get() = primary
    val iconActive: Color get() = primary

    // The accent colour.
    val accentColor: Color get() = accent
    /**
     * accent equals primary in both built-in schemes. So price and highlight look like the brand
     * colour unless a brand style gives accent its own value.
     */
    val highlight: Color get() = accent
    val highlightValue: Color get() = accent
    val price: Color get() = accent
    val priceText: Color get() = accent
    val priceUnitText: Color get() = accent

    // Content on the brand and accent colours.
    val onPrimary: Color get() = onEmphasis
    /**
     * onPrimary reads onEmphasis, not onSecondary; the built-in schemes give both the same value.
     */
    val onAccent: Color get() = onEmphasis
    val brandSolidText: Color get() = onEmphasis
    /**
     * goldText reads onEmphasis while gold itself reads reward, so gold text is not drawn in the
     * gold colour.
     */
    val goldText: Color get() = onEmphasis

    // The selection tint of the accent.
    val brandSoft: Color get() = selection
    /**
     * selection holds the same value as tagSelectedBackground in both built-in schemes, yet they
     * are separate roles that a brand style can split.
     */
    val brandContainer: Color get() = selection
    val brandBackground: Color get() = selection
    val accentSoft: Color get() = selection
    val accentContainer: Color get() = selection
    val primaryContainer: Color get() = selection
    val primaryLight: Color get() = selection
    val selectedContainer: Color get() = selection
    val rowSelected: Color get() = selection
    val iconBackgroundActive: Color get() = selection
    val bubbleOutgoing: Color get() = selection
    val accentTrack: Color get() = selection

    // Raised surfaces.
    val card: Color get() = surface
    val cardBackground: Color get() = surface
    val surfaceRaised: Color get() = surface
    val dialogBackground: Color get() = surface
    val containerColor: Color get() = surface
    val rowBackground: Color get() = surface
    /**
     * The incoming bubble reads surface, while bubbleOutgoing reads selection.
     */
    val bubbleIncoming: Color get() = surface
    val segmentActive: Color get() = surface

    // Muted surfaces.
    val sectionBackground: Color get() = surfaceMuted
    val mutedBackground: Color get() = surfaceMuted
    val iconContainer: Color get() = surfaceMuted
    val iconBackground: Color get() = surfaceMuted
    val iconBackgroundInactive: Color get() = surfaceMuted
    val tileBackground: Color get() = surfaceMuted
    val segmentTrack: Color get() = surfaceMuted
    val track: Color get() = surfaceMuted
    val coverBackground: Color get() = surfaceMuted
    val bannerBackground: Color get() = surfaceMuted
    /**
     * expense reads surfaceMuted while income reads reward, so the two names are not a matched
     * pair of status colours.
     */
    val expense: Color get() = surfaceMuted

    // Lines.
    val outline: Color get() = border
    /**
     * outline and cardBorder read border, while line and treeLine read divider. The two roles
     * share one value in both built-in schemes.
     */
    val line: Color get() = divider
    val cardBorder: Color get() = border
    val treeLine: Color get() = divider
    /**
     * controlBorder differs from border in both built-in schemes, so unselected indicators get
     * their own line colour.
     */
    val unselectedIndicator: Color get() = controlBorder

    // Icons.
    val iconTint: Color get() = icon
    val iconColor: Color get() = icon
    /**
     * iconInactive reads icon, not navIcon, so the navigation bar colours do not affect it.
     */
    val iconInactive: Color get() = icon
    val tileIcon: Color get() = icon
    val arrow: Color get() = icon

    // Links and indicators.
    val textLink: Color get() = link
    /**
     * info reads link, which equals primary in both built-in schemes.
     */
    val info: Color get() = link
    /**
     * indicator and selectedIndicator read the navigation indicator role, not primary.
     */
    val indicator: Color get() = navIndicator
    val selectedIndicator: Color get() = navIndicator
    val bottomBar: Color get() = navBackground

    // Status colours, their text and their tinted backgrounds.
    val error: Color get() = danger
    val errorText: Color get() = danger
    val dangerText: Color get() = danger
    val dangerForeground: Color get() = danger
    /**
     * copy replaces the alpha with TINT_ALPHA instead of scaling it. A brand style's danger at
     * alpha 0.5 still yields a tint at alpha 0.12.
     */
    val dangerBackground: Color get() = danger.copy(alpha = TINT_ALPHA)
    val warn: Color get() = warning
    val warnText: Color get() = warning
    val warnForeground: Color get() = warning
    val warnBackground: Color get() = warning.copy(alpha = TINT_ALPHA)
    val successText: Color get() = success
    val successForeground: Color get() = success
    val successBackground: Color get() = success.copy(alpha = TINT_ALPHA)
    /**
     * The gold, brown and warm-accent names all read reward; there is no separate brown role.
     */
    val gold: Color get() = reward
    val goldOutline: Color get() = reward
    val goldOutlineText: Color get() = reward
    val goldForeground: Color get() = reward
    val goldBackground: Color get() = reward.copy(alpha = TINT_ALPHA)
    val brown: Color get() = reward
    val accentWarm: Color get() = reward
    val income: Color get() = reward
    /**
     * Built from reward with TINT_ALPHA exactly as goldBackground is, so the two are always equal.
     */
    val incomeBackground: Color get() = reward.copy(alpha = TINT_ALPHA)

    // The hero gradient.
    val heroStart: Color get() = heroFrom
    /**
     * Only the hero gradient gets aliases in the body; the asset gradient roles are read under
     * their constructor names.
     */
    val heroGradientStart: Color get() = heroFrom
    val heroGradientMiddle: Color get() = heroMid
    val heroEnd: Color get() = heroTo
    val heroGradientEnd: Color get() = heroTo
    val onHero: Color get() = heroText
    val onHeroMuted: Color get() = heroMuted

    // The ink overlay behind toasts and its text, fixed in both schemes.
    val overlay: Color get() = NeutralColors.ink.copy(alpha = 0.92f)
    /**
     * Read from NeutralColors instead of a role, so neither copy nor a brand style can change it.
     */
    val onOverlay: Color get() = NeutralColors.paper

    // WeChat's own brand green, used for its sign-in and share marks.
    val wechat: Color get() = WECHAT_GREEN
    /**
     * Both names return one private constant that is not a role, so copy and buildColorScheme
     * leave it unchanged.
     */
    val wechatGreen: Color get() = WECHAT_GREEN

    /**
     * Holds the tint alpha, the platform green and the two built-in builders. default, below,
     * calls light() anew on each read.
     */
    companion object {
        /**
         * Shared by all five tinted backgrounds, so changing it changes each of them together.
         */
        private const val TINT_ALPHA = 0.12f
        private val WECHAT_GREEN = Color(0xFF07C160)

        /**
         * Builds a new instance on every call. Here primary, emphasis, accent, secondary, link,
         * buttonBackground and the nav selected colours share one value, and the asset gradient
         * repeats the hero gradient stop for stop.
         */
        fun light(): AppColors = AppColors(
            primary = Color(0xFF2F6BFF),
            emphasis = Color(0xFF2F6BFF),
            accent = Color(0xFF2F6BFF),
            selection = Color(0xFFE8EFFF),
            onEmphasis = Color(0xFFFFFFFF),
            secondary = Color(0xFF2F6BFF),
            onSecondary = Color(0xFFFFFFFF),
            background = Color(0xFFF5F6F8),
            surface = Color(0xFFFFFFFF),
            surfaceMuted = Color(0xFFF0F1F4),
            surfaceVariant = Color(0xFFF0F1F4),
            text = Color(0xFF1F2329),
            title = Color(0xFF14181F),
            subtitle = Color(0xFF5F6670),
            textMuted = Color(0xFF8F959E),
            divider = Color(0xFFE6E8EB),
            border = Color(0xFFE6E8EB),
            controlBorder = Color(0xFFD0D3D9),
            heroFrom = Color(0xFF2F6BFF),
            heroMid = Color(0xFF3D77FF),
            heroTo = Color(0xFF5A8CFF),
            heroText = Color(0xFFFFFFFF),
            heroMuted = Color(0xFFDCE6FF),
            assetFrom = Color(0xFF2F6BFF),
            assetMid = Color(0xFF3D77FF),
            assetTo = Color(0xFF5A8CFF),
            assetText = Color(0xFFFFFFFF),
            assetMuted = Color(0xFFDCE6FF),
            reward = Color(0xFFE8900C),
            success = Color(0xFF1E9E5A),
            warning = Color(0xFFD97706),
            danger = Color(0xFFD93025),
            inputBackground = Color(0xFFF0F1F4),
            placeholder = Color(0xFFA8ADB5),
            icon = Color(0xFF5F6670),
            link = Color(0xFF2F6BFF),
            buttonBackground = Color(0xFF2F6BFF),
            secondaryBackground = Color(0xFFF0F1F4),
            secondaryText = Color(0xFF5F6670),
            headerBackground = Color(0xFFFFFFFF),
            headerTitle = Color(0xFF14181F),
            headerSubtitle = Color(0xFF5F6670),
            headerIcon = Color(0xFF1F2329),
            tagBackground = Color(0xFFF0F1F4),
            tagText = Color(0xFF5F6670),
            tagSelectedBackground = Color(0xFFE8EFFF),
            tagSelectedText = Color(0xFF2F6BFF),
            navBackground = Color(0xFFFFFFFF),
            navDivider = Color(0xFFE6E8EB),
            navSelectedIcon = Color(0xFF2F6BFF),
            navSelectedText = Color(0xFF2F6BFF),
            navIcon = Color(0xFF8F959E),
            navText = Color(0xFF8F959E),
            navIndicator = Color(0xFF2F6BFF),
        )

        /**
         * Takes the same roles as light(), with dark values. The hero and asset gradients again
         * match stop for stop, and surface, headerBackground and navBackground share one value. A
         * new constructor role needs a value in both builders.
         */
        fun dark(): AppColors = AppColors(
            primary = Color(0xFF6A95FF),
            emphasis = Color(0xFF6A95FF),
            accent = Color(0xFF6A95FF),
            selection = Color(0xFF1F2A44),
            onEmphasis = Color(0xFFFFFFFF),
            secondary = Color(0xFF6A95FF),
            onSecondary = Color(0xFFFFFFFF),
            background = Color(0xFF121316),
            surface = Color(0xFF1C1D21),
            surfaceMuted = Color(0xFF26282D),
            surfaceVariant = Color(0xFF26282D),
            text = Color(0xFFE8EAED),
            title = Color(0xFFF5F6F8),
            subtitle = Color(0xFFA8ADB5),
            textMuted = Color(0xFF7D838C),
            divider = Color(0xFF2E3036),
            border = Color(0xFF2E3036),
            controlBorder = Color(0xFF43464D),
            heroFrom = Color(0xFF2A4FB8),
            heroMid = Color(0xFF3159C4),
            heroTo = Color(0xFF3A66D6),
            heroText = Color(0xFFFFFFFF),
            heroMuted = Color(0xFFC8D5F5),
            assetFrom = Color(0xFF2A4FB8),
            assetMid = Color(0xFF3159C4),
            assetTo = Color(0xFF3A66D6),
            assetText = Color(0xFFFFFFFF),
            assetMuted = Color(0xFFC8D5F5),
            reward = Color(0xFFF2A53A),
            success = Color(0xFF3DBB74),
            warning = Color(0xFFF0A030),
            danger = Color(0xFFF0625A),
            inputBackground = Color(0xFF26282D),
            placeholder = Color(0xFF6B7079),
            icon = Color(0xFFA8ADB5),
            link = Color(0xFF6A95FF),
            buttonBackground = Color(0xFF6A95FF),
            secondaryBackground = Color(0xFF26282D),
            secondaryText = Color(0xFFA8ADB5),
            headerBackground = Color(0xFF1C1D21),
            headerTitle = Color(0xFFF5F6F8),
            headerSubtitle = Color(0xFFA8ADB5),
            headerIcon = Color(0xFFE8EAED),
            tagBackground = Color(0xFF26282D),
            tagText = Color(0xFFA8ADB5),
            tagSelectedBackground = Color(0xFF1F2A44),
            tagSelectedText = Color(0xFF6A95FF),
            navBackground = Color(0xFF1C1D21),
            navDivider = Color(0xFF2E3036),
            navSelectedIcon = Color(0xFF6A95FF),
            navSelectedText = Color(0xFF6A95FF),
            navIcon = Color(0xFF7D838C),
            navText = Color(0xFF7D838C),
            navIndicator = Color(0xFF6A95FF),
        )

        /** The scheme ColorsLocal falls back to outside any provider. */
        val default: AppColors get() = light()
    }
}
