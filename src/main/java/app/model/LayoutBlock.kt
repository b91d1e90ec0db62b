/*
 * One block of a named screen layout: its type and its settings, read with defaults.
 */
package app.model

import org.json.JSONObject

class LayoutBlock(private val json: JSONObject) {
    val type: String get() = json.optString("type")

    fun getString(key: String): String = json.optString(key)

    fun getBoolean(key: String): Boolean = json.optBoolean(key)
}
