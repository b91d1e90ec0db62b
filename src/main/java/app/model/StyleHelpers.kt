/*
 * Helpers of BrandStyle for component styles and page settings. Component states are overlaid in
 * the fixed order of stateNames(), so a later state (disabled last) wins over an earlier one.
 * mergeDefaults lets a candidate catalog leave out component styles the bundled catalog defines.
 */
package app.model

import org.json.JSONObject

object StyleHelpers {
    private val STATES = listOf("selected", "focused", "pressed", "error", "loading", "disabled")

    /** Every state a component style can define, in overlay order. */
    fun stateNames(): List<String> = STATES

    /** The settings of the style's own page. */
    fun settingsOf(style: BrandStyle): JsonReader = style.getPage(style.pageKey)

    /** Copies every field of [overlay] into [target], replacing fields of the same key. */
    fun mergeInto(target: JSONObject, overlay: JSONObject) {
        for (key in overlay.keys()) target.put(key, overlay.get(key))
    }

    /**
     * Adds to [catalog]'s component_styles each style of [defaults]' component_styles that it
     * lacks, page by page; styles the catalog defines are kept as they are.
     */
    fun mergeDefaults(catalog: JSONObject, defaults: JSONObject) {
        val defaultStyles = defaults.optJSONObject("component_styles") ?: return
        val styles = catalog.getJSONObject("component_styles")
        for (page in defaultStyles.keys()) {
            val defaultPage = defaultStyles.getJSONObject(page)
            val target = styles.optJSONObject(page) ?: JSONObject().also { styles.put(page, it) }
            for (key in defaultPage.keys()) {
                if (!target.has(key)) target.put(key, defaultPage.get(key))
            }
        }
    }
}
