/*
 * Holds the parsed ad configuration and answers two questions about it: whether an ad type may
 * appear on a page, and which configured slot matches a requested one. fromJson builds it from a
 * JSONObject through JsonFields, and empty() hands out one shared instance with no platforms, slots
 * or scopes and ads not disabled. Slot lookup only checks identity; the frequency and interval
 * rules are applied afterwards by AdDecider, using the strategy held here.
 */
package app.model

import org.json.JSONObject

/**
 * 广告配置（含 pages 页面清单与 page_scopes 页面配置）。
 */
data class AdConfig(
    /** 平台清单。 */
    val platforms: List<AdPlatform>,
    /** 广告位清单。 */
    val slots: List<AdSlot>,
    val strategy: AdStrategy,
    val adsDisabled: Boolean,
    val pages: List<PageEntry> = emptyList(),
    val pageScopes: Map<String, List<String>> = emptyMap(),
    val bannerPosition: String = "above_tabs"
) {
    /**
     * 页面判定：该广告类型在 page_scopes 中的页面列表包含此页面时允许；
     * 未配置、空列表或页面为空白时不展示。
     */
    fun isPageAllowed(type: AdType, page: String): Boolean {
        if (page.isBlank()) return false
        // A type with no page_scopes entry gets an empty list, so it is allowed nowhere. For
        // example, if its code maps to ["home"], the type shows on "home" and is denied on every
        // other page.
        return pageScopes[type.code].orEmpty().contains(page)
    }

    /**
     * 在 [slots] 中查找与请求的 code、平台、类型一致的广告位；
     * 广告被禁用或平台不在清单中时返回 null。频次/间隔判定见 [AdDecider]。
     */
    fun findSlot(requested: AdSlot): AdSlot? {
        if (adsDisabled) return null
        val platformCode = requested.platformCode
        // The scan is skipped entirely when no platforms are configured or the request carries no
        // ad type.
        if (platforms.isEmpty() || requested.adType == null) return null
        // The requested platform code must appear in platforms, even though the slot match below
        // compares codes again.
        val platform = platforms.firstOrNull { it.code == platformCode }
        if (platform == null) return null
        // All three fields must be equal, and on duplicates the earliest slot in config order
        // wins.
        return slots.firstOrNull {
            it.code == requested.code &&
                it.platformCode == platformCode &&
                it.adType == requested.adType
        }
    }

    /**
     * Keeps the config order of the matching slots and returns an empty list when none match.
     */
    fun getSlotsOfType(type: AdType): List<AdSlot> =
        slots.filter { it.adType == type }

    companion object {
        private val EMPTY = AdConfig(
            platforms = emptyList(),
            slots = emptyList(),
            strategy = AdStrategy(0, 0, emptyList()),
            adsDisabled = false,
            pages = emptyList(),
            pageScopes = emptyMap()
        )

        /**
         * Missing lists, objects and flags fall back to defaults, but each page entry needs "code"
         * and "route": getString throws JSONException when either is absent, so one bad page fails
         * the whole parse.
         */
        fun fromJson(json: JSONObject): AdConfig {
            val platforms = JsonFields.optJSONObjectList(json, "platforms").map { AdPlatform.parse(it) }
            val slots = JsonFields.optJSONObjectList(json, "slots").map { AdSlot.fromJson(it) }
            val strategy = AdStrategy.fromJson(JsonFields.optJSONObject(json, "strategy"))
            val adsDisabled = JsonFields.getBoolean(json, "ads_disabled", false)
            val pages = JsonFields.optJSONObjectList(json, "pages").map { pj ->
                PageEntry(
                    code = pj.getString("code"),
                    route = pj.getString("route"),
                    disabledReason = pj.optString("disabled_reason")
                )
            }
            val psObj = JsonFields.optJSONObject(json, "page_scopes")
            val scopes = if (psObj != null) {
                buildMap {
                    // Every key under page_scopes becomes an ad type code mapped to its list of
                    // page codes.
                    for (k in psObj.keys()) put(k, JsonFields.optStringList(psObj, k))
                }
            } else emptyMap()
            // Falls back to "above_tabs" when the key yields null, matching the constructor
            // default.
            val bannerPos = JsonFields.optStringLoose(json, "banner_position") ?: "above_tabs"
            return AdConfig(
                platforms = platforms,
                slots = slots,
                strategy = strategy,
                adsDisabled = adsDisabled,
                pages = pages,
                pageScopes = scopes,
                bannerPosition = bannerPos
            )
        }

        /**
         * Returns the same immutable instance on every call.
         */
        fun empty(): AdConfig = EMPTY
    }
}
