/*
 * Wraps a single JSONObject and reads typed fields from it; readString also passes the text
 * through CurrencyUnit.normalizeCurrency.
 */
package app.model

import org.json.JSONObject
import app.config.CurrencyUnit

open class JsonReader(val json: JSONObject) {
    fun readBoolean(key: String): Boolean = json.getBoolean(key)
    fun readStringOrEmpty(key: String): String = if (json.isNull(key)) "" else readString(key)
    /**
     * A missing key or an explicit JSON null yields fallback instead of throwing.
     */
    fun readIntOrDefault(key: String, fallback: Int): Int =
        if (!json.isNull(key)) json.getInt(key) else fallback
    fun readInt(key: String): Int = json.getInt(key)
    fun readString(key: String): String = CurrencyUnit.normalizeCurrency(json.getString(key))
    fun getInt(key: String): Int = readInt(key)
    fun dimen(key: String): Float = json.getDouble(key).toFloat()
    fun floatValue(key: String): Float = dimen(key)
    fun stringValue(key: String): String = readString(key)
    /** A missing key or an explicit JSON null yields fallback. */
    fun dimension(key: String, fallback: Float): Float = if (!json.isNull(key)) dimen(key) else fallback
    fun getString(key: String): String = readString(key)
    fun readStringList(key: String): List<String> {
        val array = json.getJSONArray(key)
        return List(array.length()) { array.getString(it) }
    }
}
