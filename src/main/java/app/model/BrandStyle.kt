/*
 * Holds one brand style catalog as JSON and answers page, node, color, tab and component-style
 * queries from it, mixing the instance catalog with a bundled catalog kept in the companion. The
 * companion must run loadFromAssets first, because several instance methods and all validation
 * read that bundled catalog. Candidate catalogs pass through parseCatalog, which checks them
 * against the bundled schema before building an instance. Derived instances from withOverrides
 * share the catalog, the page sections and one StyleCaches, so page settings and component styles
 * are computed lazily and reused across them.
 */
package app.model

import android.content.res.AssetManager
import android.util.LruCache
import app.config.CurrencyUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Constructing an instance reads "tabs" eagerly, so a catalog without that array fails here with a
 * JSONException. pageSections is built once per root instance and handed on unchanged to derived
 * instances.
 */
class BrandStyle(
    private val catalog: JSONObject,
    val pageKey: String = "_base",
    private val prefix: String = "",
    private val pageSections: Map<String, List<UiNode>> =
        buildPageSections(catalog),
    private val caches: StyleCaches = StyleCaches()
) {

    /**
     * Per-instance cache of built page settings keyed by page key, guarded by synchronizing on the
     * map itself.
     */
    private val headerCache = mutableMapOf<String, JsonReader>()
    private val tabs = buildList {
        val array = catalog.getJSONArray("tabs")
        for (i in 0 until array.length()) add(array.getString(i))
    }
    private val header: Lazy<JsonReader> =
        lazy { StyleHelpers.settingsOf(this) }
    private val nodes: Lazy<List<ModuleConfig>> = lazy { buildNodes() }
    /**
     * Both light and dark maps are built together on first access, so getColorsFor never misses a
     * key.
     */
    private val colorModes: Lazy<Map<Boolean, Map<String, String>>> =
        lazy { buildColorModes() }

    /**
     * One StyleCaches is shared by every instance derived through withOverrides; both caches evict
     * least recently used entries once 128 or 256 items are held.
     */
    class StyleCaches {
        val pageCache = LruCache<Pair<String, String>, BrandStyle>(128)
        val styleCache = LruCache<StyleKey, JSONObject>(256)
    }

    /**
     * As a data class its equality covers every field, so style results for different pages,
     * prefixes or modes never collide in the shared cache; requested states are packed into the
     * states bitmask.
     */
    data class StyleKey(
        val page: String,
        val prefix: String,
        val kind: String,
        val slot: String,
        val variant: String,
        val states: Int,
        val dark: Boolean
    )

    fun getTabs(): List<String> = tabs

    fun getPageJson(key: String): JSONObject =
        catalog.getJSONObject("pages").getJSONObject(key)

    /**
     * Reads the bundled catalog, not this instance's one, so it needs loadFromAssets to have run.
     */
    fun getRoute(key: String): String =
        BrandStyle.catalog.getJSONObject("pages").getJSONObject(key).getString("route")

    /**
     * Scans bundled pages in key iteration order and returns the first whose route matches
     * exactly, or "_base" when none does.
     */
    fun pageKeyForRoute(route: String): String {
        val pages = BrandStyle.catalog.getJSONObject("pages")
        return pages.keys().asSequence()
            .firstOrNull { pages.getJSONObject(it).getString("route") == route } ?: "_base"
    }

    /**
     * The lookup and the build run under one lock, so concurrent callers for the same key build
     * the page only once.
     */
    fun getPage(pageKey: String): JsonReader =
        synchronized(headerCache) {
            headerCache.getOrPut(pageKey) { buildPage(pageKey) }
        }

    fun getHeaderPage(): JsonReader = header.value

    fun getPageHeader(pageKey: String = this.pageKey): JSONObject? =
        catalog.getJSONObject("pages").optJSONObject(pageKey)?.getJSONObject("header")

    fun getPageMeta(pageKey: String): ListConfig = ListConfig(getPage(pageKey).json)

    /**
     * Node types are qualified by page, so asking for page "mine" and type "footer" matches a node
     * typed "mine.footer".
     */
    fun findNode(pageKey: String, type: String): JsonReader? =
        NavigationValidator.flattenNodes(getNodesForPage(pageKey))
            .firstOrNull { it.type == "$pageKey.$type" }?.settings

    /**
     * optString yields an empty string for a missing label, so missing and blank labels both fall
     * back.
     */
    fun getTabLabel(tab: String, fallback: String): String {
        val value = catalog.optJSONObject("library")
            ?.optJSONObject("tab_labels")
            ?.optString(tab)
        return value?.takeIf { it.isNotBlank() } ?: fallback
    }

    fun getNodeByKey(key: String): ModuleConfig? = getNodes().firstOrNull { it.key == key }

    fun getNodes(): List<ModuleConfig> = nodes.value

    fun getColorsFor(dark: Boolean): Map<String, String> = getColorModes().getValue(dark)

    fun getColorModes(): Map<Boolean, Map<String, String>> = colorModes.value

    fun getPageMetaFor(page: ReadMode): ListConfig = getPageMeta(page.key)

    /**
     * Returns this when neither value changes; otherwise the get-or-create runs under the caches
     * lock so two threads cannot build duplicate instances for the same page and prefix pair. An
     * evicted instance is simply rebuilt on the next call.
     */
    fun withOverrides(pageKey: String? = null, prefix: String? = null): BrandStyle {
        val nextPageKey = pageKey ?: this.pageKey
        val nextPrefix = prefix ?: this.prefix
        if (nextPageKey == this.pageKey && nextPrefix == this.prefix) return this
        return synchronized(caches) {
            val key = nextPageKey to nextPrefix
            caches.pageCache[key] ?: BrandStyle(
                catalog = catalog,
                pageKey = nextPageKey,
                prefix = nextPrefix,
                pageSections = pageSections,
                caches = caches
            ).also { caches.pageCache.put(key, it) }
        }
    }

    fun withPage(prefix: String): BrandStyle {
        return withOverrides(prefix = prefix)
    }

    /**
     * getValue throws NoSuchElementException for a page key absent from the instance catalog.
     */
    fun getNodesForPage(pageKey: String = this.pageKey): List<UiNode> =
        pageSections.getValue(pageKey)

    /**
     * The base page never has an active node; otherwise the prefix is matched against the
     * flattened node paths.
     */
    fun findNodeByPrefix(): UiNode? {
        if (pageKey == "_base") return null
        return NavigationValidator.flattenNodes(getNodesForPage()).firstOrNull { it.path == prefix }
    }

    fun loadColors(dark: Boolean): Map<String, String> {
        val group = catalog.getJSONObject("colors").getJSONObject(if (dark) "dark" else "light")
        return buildMap { group.keys().forEach { put(it, group.getString(it)) } }
    }

    fun loadSemanticColors(dark: Boolean): Map<String, String> {
        val group = catalog.getJSONObject("semantic").getJSONObject(if (dark) "dark" else "light")
        return buildMap { group.keys().forEach { key -> put(key, group.getString(key)) } }
    }

    /**
     * Reads header_slot from the bundled catalog for this instance's page; an unknown page gives
     * null and so always false.
     */
    fun isHeaderSlot(slot: String): Boolean =
        BrandStyle.catalog.getJSONObject("pages").optJSONObject(pageKey)?.optString("header_slot") == slot

    /**
     * Results are cached per page, prefix, kind, slot, variant, state set and mode. State names
     * outside stateNames() change neither the key nor the computed style.
     */
    fun getComponentStyle(
        kind: String,
        slot: String = kind,
        variant: String = "",
        states: Set<String> = emptySet(),
        dark: Boolean = false
    ): JSONObject {
        // One bit per known state, in the order of stateNames().
        val stateBits = StyleHelpers.stateNames().withIndex().fold(0) { bits, (index, state) ->
            if (state in states) bits or (1 shl index) else bits
        }
        // With stateNames() of, say, three names where the first and third are requested,
        // stateBits is 1 or 4, which is 5.
        val key = StyleKey(pageKey, prefix, kind, slot, variant, stateBits, dark)
        return synchronized(caches) {
            caches.styleCache[key] ?: computeStyle(kind, slot, variant, states, dark)
                .also { caches.styleCache.put(key, it) }
        }
    }

    /**
     * Entry groups come from the bundled catalog; each becomes a title, a mode and its list of
     * entries.
     */
    fun getMineEntryGroups(): List<Triple<String, String, List<String>>> {
        val array = BrandStyle.catalog.getJSONArray("mine_entry_groups")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            Triple(
                item.getString("title"),
                item.getString("mode"),
                JsonFields.optStringList(item, "entries")
            )
        }
    }

    /**
     * Builds flat page settings from the bundled page blocks and node field definitions, filling
     * each field from this page's nodes.
     */
    private fun buildPage(pageKey: String): JsonReader {
        val page = getPageJson(pageKey)
        val merged = JSONObject()
        // The node selected by this instance's prefix wins, but only when its type belongs to the
        // requested page.
        val activeNode = findNodeByPrefix()?.takeIf { it.type.startsWith("$pageKey.") }
        val blocks = BrandStyle.catalog.getJSONObject("pages").getJSONObject(pageKey).getJSONArray("blocks")
        val pageNodes = NavigationValidator.flattenNodes(getNodesForPage(pageKey)).toList()
        for (index in 0 until blocks.length()) {
            val type = "$pageKey." + blocks.getJSONObject(index).getString("key")
            val fields = BrandStyle.catalog.getJSONObject("nodes").getJSONObject(type).getJSONArray("fields")
            val node = pageNodes.firstOrNull { it.type == type }
            for (fieldIndex in 0 until fields.length()) {
                val key = fields.getJSONObject(fieldIndex).getString("key")
                // A field comes from the active node when it defines that key, otherwise from the
                // first page node of the block's type.
                val source = if (activeNode?.settings?.json?.has(key) == true) activeNode else node
                // The first block to supply a key keeps it, so later blocks with the same field
                // never overwrite it.
                if (!merged.has(key) && source != null) merged.put(key, source.settings.json.get(key))
            }
        }
        if (pageKey == "mine") {
            // The mine page always gets this flag, set to false when no footer node or no true
            // value exists.
            val showBrandFooter = findNode("mine", "footer")?.readBoolean("show_brand_footer") == true
            merged.put("show_brand_footer", showBrandFooter)
        }
        val header = page.getJSONObject("header")
        // A null header title falls back to the bundled default_title for the page.
        val title = header.takeUnless { it.isNull("title") }?.getString("title")
            ?: BrandStyle.catalog.getJSONObject("pages").getJSONObject(pageKey).getString("default_title")
        merged.put("title", title)
        merged.put("page_title", merged.getString("title"))
        merged.put(
            "subtitle",
            if (header.getBoolean("show_subtitle") && !header.isNull("subtitle")) {
                header.getString("subtitle")
            } else {
                ""
            }
        )
        return JsonReader(merged)
    }

    /**
     * Only home page nodes whose type starts with "home." become module models, in flattened
     * order.
     */
    private fun buildNodes(): List<ModuleConfig> =
        NavigationValidator.flattenNodes(getNodesForPage("home"))
            .filter(::isHomeNode)
            .map(::toNodeModel)
            .toList()

    /**
     * Resolves a component style by falling back through ever broader keys, then overlays the
     * requested states in stateNames() order.
     */
    private fun computeStyle(
        kind: String,
        slot: String,
        variant: String,
        states: Set<String>,
        dark: Boolean
    ): JSONObject {
        val component = catalog.getJSONObject("component_styles")
        val page = component.optJSONObject(pageKey)
        val suffix = if (variant.isEmpty()) "" else ":$variant"
        // For prefix "hero", slot "title", kind "text", variant "big", lookups try
        // "hero.title:big", "hero.text:big", "text:big", then _base "text:big", which must exist
        // or this throws.
        val localSlot = if (prefix.isEmpty()) slot else "$prefix.$slot"
        // Most specific style first, falling back to the shared base styles.
        val style =
            page?.optJSONObject(localSlot + suffix)
                ?: page?.optJSONObject("$prefix.$kind$suffix")
                ?: page?.optJSONObject(kind + suffix)
                ?: component.getJSONObject("_base").getJSONObject(kind + suffix)
        val mode = if (dark) "dark" else "light"
        // Copying through a string keeps the later state merges from mutating the catalog's stored
        // style.
        val result = JSONObject(style.getJSONObject("normal").getJSONObject(mode).toString())
        val customFields = mutableSetOf<String>()
        style.optJSONArray("custom_fields")?.forEachString(customFields::add)
        val textFields = mutableSetOf<String>()
        style.optJSONArray("text_fields")?.forEachString(textFields::add)
        for (state in StyleHelpers.stateNames()) {
            if (state !in states) continue
            style.getJSONObject("states").optJSONObject(state)
                ?.let { StyleHelpers.mergeInto(result, it.getJSONObject(mode)) }
            style.optJSONObject("state_custom_fields")?.optJSONArray(state)
                ?.forEachString(customFields::add)
            style.optJSONObject("state_text_fields")?.optJSONArray(state)
                ?.forEachString(textFields::add)
        }
        // Field lists collected from the base style and each applied state travel with the result
        // under underscore-prefixed keys.
        result.put("_text_fields", JSONArray(textFields.toList()))
        result.put("_custom_fields", JSONArray(customFields.toList()))
        return result
    }

    private fun buildColorModes(): Map<Boolean, Map<String, String>> =
        mapOf(false to loadColors(false), true to loadColors(true))

    companion object {
        private lateinit var catalog: JSONObject
        lateinit var DEFAULT: BrandStyle
            private set

        // Must run before DEFAULT or any method reading the bundled catalog; the defaults file is
        // validated through parse like any untrusted input and a failure throws
        // IllegalArgumentException.
        fun loadFromAssets(assets: AssetManager) {
            catalog = JSONObject(
                CurrencyUnit.normalizeCurrency(
                    assets.open("brand-style-catalog.json").bufferedReader().use { it.readText() }
                )
            )
            AdDisplayConfig.loadValues(catalog)
            DEFAULT = parse(
                CurrencyUnit.normalizeCurrency(
                    assets.open("brand-style-defaults.json").bufferedReader().use { it.readText() }
                )
            ) ?: throw IllegalArgumentException("随包品牌风格资源不合法")
        }

        // Malformed JSON and every validation failure both give null rather than an exception.
        fun parse(content: String): BrandStyle? =
            try {
                parseCatalog(JSONObject(content), trusted = false)
            } catch (_: JSONException) {
                null
            }

        fun parseTrusted(catalog: JSONObject?): BrandStyle? = parseCatalog(catalog, trusted = true)

        // runCatching turns any failed require, missing key or type mismatch into null. The
        // instance is built only after every check passes.
        private fun parseCatalog(catalog: JSONObject?, trusted: Boolean): BrandStyle? =
            runCatching {
                requireNotNull(catalog)
                // The top-level key set must match exactly; an extra or missing key rejects the
                // catalog.
                require(
                    keysOf(catalog) == setOf(
                        "schema",
                        "version",
                        "colors",
                        "components",
                        "component_styles",
                        "pages",
                        "tabs",
                        "library",
                        "semantic"
                    )
                )
                // The is Int checks reject values such as 5.0 or "5" that getInt would otherwise
                // coerce.
                require(
                    catalog.get("schema") is Int && catalog.getInt("schema") == 5 &&
                        catalog.get("version") is Int && catalog.getInt("version") >= 0
                )
                // Color field definitions are gathered from every group of the bundled catalog's
                // colors array, so each mode must define exactly the union of those keys.
                val colorFields = JSONArray()
                val colorGroups = BrandStyle.catalog.getJSONArray("colors")
                for (group in 0 until colorGroups.length()) {
                    val fields = colorGroups.getJSONObject(group).getJSONArray("fields")
                    for (field in 0 until fields.length()) {
                        colorFields.put(fields.getJSONObject(field))
                    }
                }
                val semantic = catalog.getJSONObject("semantic")
                require(keysOf(semantic) == setOf("light", "dark"))
                val colors = catalog.getJSONObject("colors")
                require(keysOf(colors) == setOf("light", "dark"))
                for (mode in listOf("light", "dark")) {
                    validateValues(colors.getJSONObject(mode), colorFields)
                    val modeSemantic = catalog.getJSONObject("semantic").getJSONObject(mode)
                    // Each semantic mode needs exactly these four keys, each a six-digit hex color
                    // such as #1A2B3C.
                    require(
                        keysOf(modeSemantic) == setOf("reward", "success", "warning", "danger") &&
                            keysOf(modeSemantic).all {
                                Regex("#[0-9A-Fa-f]{6}").matches(modeSemantic.getString(it))
                            }
                    )
                }
                StyleHelpers.mergeDefaults(catalog, BrandStyle.catalog)
                PageConfigValidator.validateConfig(catalog, BrandStyle.catalog)
                val editor = BrandStyle.catalog.getJSONObject("editor")
                val requiredTabs = editor.getJSONArray("required_tabs")
                validateTabs(
                    catalog.getJSONArray("tabs"),
                    keysOf(editor.getJSONObject("tab_candidates")),
                    buildSet {
                        for (index in 0 until requiredTabs.length()) {
                            add(requiredTabs.getString(index))
                        }
                    },
                    editor.getInt("min_tabs"),
                    editor.getInt("max_tabs")
                )
                // Trusted input is copied through its string form so later changes by the caller
                // cannot reach this instance; untrusted input was freshly parsed in parse and is
                // used directly.
                BrandStyle(if (trusted) JSONObject(catalog.toString()) else catalog)
            }.getOrNull()

        fun keysOf(json: JSONObject): Set<String> = json.keys().asSequence().toSet()

        // The key set of values must equal the defined field keys plus the exceptions, and every
        // defined value must then satisfy its type rule.
        fun validateValues(
            values: JSONObject,
            fields: JSONArray,
            exceptions: Set<String> = emptySet()
        ) {
            val allowed = List(fields.length()) { fields.getJSONObject(it).getString("key") }
            require(keysOf(values) == allowed.toSet() + exceptions)
            for (index in 0 until fields.length()) {
                val definition = fields.getJSONObject(index)
                val value = values.get(definition.getString("key"))
                // A number must be integral, within min..max, and on the step grid from min: with
                // min 0, max 24, step 4, 8 passes and 10 fails. Text must be non-blank, within max
                // code points and free of control characters; unknown types always fail.
                val valid = when (definition.getString("type")) {
                    "number" -> value is Number && value.toDouble().let { number ->
                        number.isFinite() && number % 1.0 == 0.0 &&
                            number >= definition.getDouble("min") &&
                            number <= definition.getDouble("max") &&
                            (number - definition.getDouble("min")) %
                            definition.getDouble("step") == 0.0
                    }
                    "boolean" -> value is Boolean
                    "choice" -> {
                        val choices = definition.getJSONArray("choices")
                        (0 until choices.length()).any { choice ->
                            valuesEqual(value, choices.getJSONArray(choice).get(0))
                        }
                    }
                    "text" -> value is String && value.isNotBlank() &&
                        value.codePointCount(0, value.length) <= definition.getInt("max") &&
                        value.none { it.code < 0x20 || it.code == 0x7F }
                    "color" -> value is String && Regex("#[0-9A-Fa-f]{6}").matches(value)
                    else -> false
                }
                require(valid)
            }
        }

        // Every tab must be a String among the candidates, with no duplicates, all required tabs
        // present and a count within min..max.
        private fun validateTabs(
            tabs: JSONArray,
            candidates: Set<String>,
            requiredTabs: Set<String>,
            min: Int,
            max: Int
        ) {
            val values = List(tabs.length()) { tabs.get(it) }
            val valid = (values.isEmpty() || values.all { it is String && it in candidates }) &&
                values.toSet().size == values.size &&
                values.containsAll(requiredTabs) &&
                values.size in min..max
            require(valid)
        }

        // Sections are built for every page key in the given catalog, each resolved against that
        // catalog's library.
        private fun buildPageSections(catalog: JSONObject): Map<String, List<UiNode>> {
            val pages = catalog.getJSONObject("pages")
            return buildMap {
                pages.keys().forEach { pageKey ->
                    put(
                        pageKey,
                        NavigationValidator.sectionsOf(
                            pages.getJSONObject(pageKey).getJSONArray("sections"),
                            catalog.getJSONObject("library")
                        )
                    )
                }
            }
        }

        private fun isHomeNode(node: UiNode): Boolean =
            node.type.startsWith("home.")

        // The settings JSON is copied before key and instance_id are added, so the source node
        // stays unchanged.
        private fun toNodeModel(node: UiNode): ModuleConfig {
            val json = JSONObject(node.settings.json.toString())
                .put("key", node.simpleType)
                .put("instance_id", node.path)
            return ModuleConfig(json)
        }

        // Only the side effect of the callback is used; its Boolean result is ignored.
        private fun JSONArray.forEachString(contains: (String) -> Boolean) {
            for (index in 0 until length()) {
                contains(getString(index))
            }
        }

        // Treats null and JSONObject.NULL as equal and compares numbers by double value, so a
        // stored 1 matches choice 1.0; other values must share a class to be equal.
        private fun valuesEqual(left: Any?, right: Any?): Boolean =
            when {
                left == JSONObject.NULL || left == null -> right == JSONObject.NULL || right == null
                left is Number && right is Number -> left.toDouble() == right.toDouble()
                right == null -> false
                left.javaClass != right.javaClass -> false
                else -> left == right
            }
    }
}

/**
 * The base page's settings of the style in use, or of the bundled one when none is set: the shared
 * tokens (item_gap, card_radius, hero_radius, ...) that sections read.
 */
val BrandStyle?.headerPage: JsonReader
    get() = (this ?: BrandStyle.DEFAULT).getPage("_base")
