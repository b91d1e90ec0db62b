/*
 * Checks a remote page configuration against a catalog and throws on the first violation, through
 * require or error, returning nothing on success. validateConfig walks every page and checks the
 * header shape, text limits, back target and menus against the catalog's pages, actions and icons.
 * Along the way it collects explicit back targets. It then calls NavigationValidator and finally
 * follows the collected back links to reject cycles.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

/** 按 catalog 校验远程页面配置 JSON。 */
object PageConfigValidator {
    fun validateConfig(json: JSONObject, catalog: JSONObject) {
        val specs = json.getJSONObject("pages")
        val catalogSpecs = catalog.getJSONObject("pages")
        // Both sides must list exactly the same page ids, so an extra or missing page fails.
        require(specs.keysOf() == catalogSpecs.keysOf())
        val explicitBacks = mutableMapOf<String, String>()

        for (id in specs.keysOf()) {
            val spec = specs.getJSONObject(id)
            val pageCatalog = catalogSpecs.getJSONObject(id)
            require(spec.keysOf() == setOf("header", "sections", "styles"))
            val header = spec.getJSONObject("header")
            require(
                header.keysOf() ==
                    setOf("visible", "title", "subtitle", "show_subtitle", "back", "menus")
            )
            require(
                header.get("visible") is Boolean &&
                    header.get("show_subtitle") is Boolean
            )
            require(isValidText(header.get("title"), 80, allowEmpty = true))
            // Unlike the title, an empty or whitespace-only subtitle passes; both accept null.
            require(isValidText(header.get("subtitle"), 80, allowEmpty = true, allowBlank = true))
            val back = header.getJSONObject("back")
            require(back.keysOf() == setOf("mode", "target"))
            require(back.getString("mode") in setOf("history", "target"))
            val target = back.getString("target")
            require(catalogSpecs.has(target) && target != "splash")
            val targetRoute = catalogSpecs.getJSONObject(target).getString("route")
            require('{' !in targetRoute)
            // Only home may point back to itself, and only in history mode, so an explicit back
            // link is never a self-loop.
            if (target == id) {
                require(id == "home" && back.getString("mode") == "history")
            }
            if (back.getString("mode") == "target") {
                explicitBacks[id] = target
            }

            val menusRaw = header.opt("menus")
            if (menusRaw != null && menusRaw != JSONObject.NULL) {
                val menus = header.getJSONArray("menus")
                val seen = mutableSetOf<String>()
                for (index in 0 until menus.length()) {
                    val menu = menus.getJSONObject(index)
                    require(menu.keysOf() == setOf("type", "target", "label", "icon"))
                    require(isValidText(menu.get("label"), 12))
                    require(menu.getString("icon") in catalog.getJSONArray("icons").toStringList())
                    val menuTarget = menu.getString("target")
                    val type = menu.getString("type")
                    // Uniqueness is per type and target, so an action and a page with the same
                    // name can both appear.
                    val key = "$type:$menuTarget"
                    require(key !in seen)
                    seen.add(key)
                    when (type) {
                        "action" -> require(menuTarget in pageCatalog.getJSONArray("actions").toStringList())
                        "page" -> {
                            require(catalogSpecs.has(menuTarget) && menuTarget !in setOf(id, "splash"))
                            require('{' !in catalogSpecs.getJSONObject(menuTarget).getString("route"))
                        }
                        else -> error("Unknown menu type")
                    }
                }
            }
        }
        NavigationValidator.validate(json, catalog)
        // 显式返回目标链不得成环
        for (source in explicitBacks.keys) {
            // Follows explicit back links from each source and fails on a revisited page. For
            // example, with a→b and b→a the route becomes {a, b}, then adding a again returns
            // false.
            var current: String? = source
            val route = mutableSetOf<String>()
            while (current != null && current in explicitBacks) {
                require(route.add(current))
                current = explicitBacks.getValue(current)
            }
        }
    }

    fun JSONObject.keysOf(): Set<String> = keys().asSequence().toSet()
    fun JSONArray.toStringList(): List<String> =
        List(length()) { index -> getString(index) }
    fun isValidText(
        value: Any?,
        limit: Int,
        allowEmpty: Boolean = false,
        allowBlank: Boolean = false
    ): Boolean {
        // Null and JSON null pass only when allowEmpty is set. An empty string is blank, so it
        // still needs allowBlank.
        if (value == null || value === JSONObject.NULL) return allowEmpty
        // Length counts code points, so an emoji counts as one toward the limit; control
        // characters below 0x20 and DEL are rejected.
        return value is String &&
            (allowBlank || value.isNotBlank()) &&
            value.codePointCount(0, value.length) <= limit &&
            value.none { it.code < 0x20 || it.code == 0x7F }
    }
}
