/*
 * Pairs an official support provider that is always present with an optional personal one, and
 * resolves either by its source string.
 */
package app.model

import org.json.JSONObject

data class SupportDirectory(
    val official: SupportProvider = SupportProvider("official", "官方服务", emptyList()),
    val personal: SupportProvider? = null
) {
    /**
     * "official" always returns the official provider; any other source returns personal only when
     * its own source matches, otherwise null.
     */
    fun findBySource(source: String) = if (source == "official") official else personal?.takeIf { it.source == source }

    companion object {
        // Returns null when the object or its "official" entry is missing.
        fun fromJson(json: JSONObject?): SupportDirectory? {
            if (json == null) return null
            return SupportDirectory(
                official = SupportProvider.fromJson(json.optJSONObject("official") ?: return null),
                personal = json.optJSONObject("personal")?.let(SupportProvider::fromJson)
            )
        }
    }
}
