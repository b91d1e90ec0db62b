/*
 * One resolved component style: the JSON BrandStyle.getComponentStyle returns for a kind, slot,
 * variant, state set and mode. Its groups are nested objects (background, border, padding,
 * margin, size, shape, shadow, separator, layout, text) read through dotted paths such as
 * "background.color" or "border.top.width". A missing number reads as 0, a missing flag as false,
 * a missing colour as Color.Unspecified, so a style only lists what it sets. ButtonTokens and
 * ButtonTheme are the names buttons, chips and dialogs use for the same thing.
 */
package app.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.model.BrandStyle
import app.ui.LocalBrandStyle
import org.json.JSONObject

class ComponentStyle(private val values: JSONObject) {

    /** A copy of the values, so callers can change it without touching the cached style. */
    fun json(): JSONObject = JSONObject(values.toString())

    /** The value at a dotted path, or null when any step is missing or JSON null. */
    fun raw(path: String): Any? {
        var node: Any? = values
        for (part in path.split('.')) {
            node = (node as? JSONObject)?.opt(part)
            if (node == null || node == JSONObject.NULL) return null
        }
        return node
    }

    /** True when the path is set, or the name is among the style's custom or text fields. */
    fun has(path: String): Boolean =
        raw(path) != null || listed("_custom_fields", path) || listed("_text_fields", path)

    fun string(path: String): String = raw(path) as? String ?: ""

    fun number(path: String): Float = (raw(path) as? Number)?.toFloat() ?: 0f

    fun dimension(path: String): Float = number(path)

    fun getFloat(path: String): Float = number(path)

    fun dp(path: String, default: Float): Float = (raw(path) as? Number)?.toFloat() ?: default

    fun fraction(path: String, default: Float): Float = (raw(path) as? Number)?.toFloat() ?: default

    fun flag(path: String): Boolean = raw(path) as? Boolean ?: false

    /** "#RRGGBB" or "#AARRGGBB"; anything else reads as Color.Unspecified. */
    fun color(path: String): Color {
        val text = raw(path) as? String ?: return Color.Unspecified
        return runCatching { Color(android.graphics.Color.parseColor(text)) }.getOrDefault(Color.Unspecified)
    }

    fun getColor(path: String): Color = color(path)

    /** shape.kind "circle" or "pill" (fully rounded), otherwise corners of shape.radius dp. */
    fun shape(): Shape = when (string("shape.kind")) {
        "circle" -> CircleShape
        "pill" -> RoundedCornerShape(50)
        else -> RoundedCornerShape(number("shape.radius").dp)
    }

    fun contentPadding(): PaddingValues = PaddingValues(
        start = number("padding.left").dp,
        top = number("padding.top").dp,
        end = number("padding.right").dp,
        bottom = number("padding.bottom").dp,
    )

    /** The base style with the text colour, size and weight the style sets. */
    fun textStyle(base: TextStyle): TextStyle {
        var style = base
        if (has("text.color")) style = style.copy(color = color("text.color"))
        if (raw("text.size") != null) style = style.copy(fontSize = number("text.size").sp)
        if (raw("text.weight") != null) style = style.copy(fontWeight = FontWeight(number("text.weight").toInt()))
        return style
    }

    private fun listed(key: String, name: String): Boolean {
        val array = values.optJSONArray(key) ?: return false
        return (0 until array.length()).any { array.optString(it) == name }
    }

    /** The page shell's styling: the brand style bound to a page, and the page surface. */
    companion object {
        /** The page's content with the brand style bound to that page, so its header config applies. */
        @Composable
        fun screenHeader(pageId: String, content: @Composable () -> Unit) {
            val style = LocalBrandStyle.current ?: BrandStyle.DEFAULT
            CompositionLocalProvider(LocalBrandStyle provides style.withOverrides(pageKey = pageId)) { content() }
        }

        /** The style of a page surface of the given kind. */
        @Composable
        fun pageStyle(kind: String): ComponentStyle = componentStyle(kind)

        /** A page surface: the style's background, and its padding when asked for. */
        fun pageModifier(modifier: Modifier, style: ComponentStyle, withPadding: Boolean, clipBackground: Boolean): Modifier =
            modifier.applyComponentStyle(style, withPadding, clipBackground)

        /** The content with the component styles of the given kind and style id. */
        @Composable
        fun show(kind: String?, styleId: String?, content: @Composable () -> Unit) =
            ComponentStyleScope(kind, styleId, content)

        /** The style of a section surface of the given kind. */
        @Composable
        fun surfaceFor(kind: String): ComponentStyle = componentStyle(kind)

        /** A section surface: the style's background and padding. */
        fun applySurface(modifier: Modifier, surface: ComponentStyle): Modifier =
            modifier.applyComponentStyle(surface)
    }
}

typealias ButtonTokens = ComponentStyle

typealias ButtonTheme = ComponentStyle

/** The style of the dialog or sheet the content sits in; the buttons inside read it. */
val LocalButtonTheme = staticCompositionLocalOf<ButtonTheme?> { null }

/** The style a parent gives the icons below it (AppButton provides its tokens), over their icon style. */
val LocalStyleOverride get() = LocalComponentStyle

/** The style of a chip or tag: [kind] in [slot], with [variant] and the given states. */
@Composable
fun buttonTokens(
    kind: String,
    slot: String = kind,
    variant: String = "",
    states: List<String> = emptyList(),
): ButtonTokens = componentStyle(kind, slot, variant, states.toSet())

/** The style of a dialog or sheet frame: [kind] in the slot [tag]. */
@Composable
fun rememberTheme(kind: String, tag: String): ButtonTheme = componentStyle(kind, tag)

/** The style of [kind] in the given states (e.g. an icon's pressed or disabled state). */
@Composable
fun resolveStyle(kind: String, extraClasses: Set<String> = emptySet()): ComponentStyle =
    componentStyle(kind, tokens = extraClasses)

/** Draws [tokens] around the element: background, borders, shape, shadow and padding. */
fun withButtonTokens(modifier: Modifier, tokens: ButtonTokens): Modifier =
    modifier.applyComponentStyle(tokens)

fun Modifier.applyTheme(theme: ButtonTheme): Modifier = applyComponentStyle(theme)

fun Modifier.styled(style: ComponentStyle): Modifier = applyComponentStyle(style, withPadding = false)

/** A shape token of the brand's base page (tag_radius, hero_radius, card_radius...), in dp. */
@Composable
fun styleDimension(key: String): Float =
    (LocalBrandStyle.current ?: BrandStyle.DEFAULT).getPage("_base").readInt(key).toFloat()
