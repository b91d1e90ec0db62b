/*
 * Reads fields from org.json objects without throwing. Missing keys, JSON null and values of the
 * wrong type become null, an empty collection or a fallback the caller supplies. Each opt helper
 * checks the runtime type of json.opt(key) before it converts anything. The get helpers put a
 * fallback over the opt helpers, the list helpers build on optJSONArray and toJsonObjectList, and
 * booleanFieldsOf passes the result of parseJsonOrNull to booleanFields. Every helper accepts a
 * null object and keeps no state.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lenient JSON field reading for API payloads.
 *
 * Numbers, booleans and strings are coerced into each other where the
 * individual helpers say so; values of any other type read as absent.
 */
object JsonFields {

    /** The nested array at [key], or `null` when absent or not an array. */
    fun optJSONArray(json: JSONObject?, key: String): JSONArray? {
        if (json == null) return null
        // The type check means the throwing getJSONArray never sees a missing key or a value of
        // another type; JSON null arrives as JSONObject.NULL and also fails the check.
        return if (json.opt(key) is JSONArray) json.getJSONArray(key) else null
    }

    /**
     * The boolean at [key] with loose coercion: booleans pass through,
     * the strings `"true"`/`"false"` (case-insensitive) and numbers map
     * to boolean, everything else is `null`.
     */
    fun optBoolean(json: JSONObject?, key: String): Boolean? {
        if (json == null) return null
        // Only "true" or "false" after trimming are accepted, so "1" or "yes" read as null;
        // numbers are cut to Int first, so 0.5 becomes false and 2 becomes true.
        return when (val value = json.opt(key)) {
            is Boolean -> value
            is String -> when (value.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
            is Number -> value.toInt() != 0
            else -> null
        }
    }

    /**
     * Every top-level field of [json] whose value is a JSON boolean;
     * fields of any other type are skipped.
     */
    fun booleanFields(json: JSONObject?): Map<String, Boolean> {
        if (json == null) return emptyMap()
        // linkedMapOf keeps the keys in the order the object's iterator returns them.
        val result = linkedMapOf<String, Boolean>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            // Only real JSON booleans are kept, so unlike optBoolean, the string "true" and the
            // number 1 are skipped.
            if (value is Boolean) result[key] = value
        }
        return result
    }

    /** [booleanFields] over a JSON string; malformed input yields `emptyMap()`. */
    fun booleanFieldsOf(raw: String?): Map<String, Boolean> =
        booleanFields(parseJsonOrNull(raw))

    /** Loosely-coerced boolean at [key], or [fallback] when absent/unconvertible. */
    fun getBoolean(json: JSONObject?, key: String, fallback: Boolean): Boolean =
        optBoolean(json, key) ?: fallback

    /**
     * The integer at [key]: numbers pass through, numeric strings parse,
     * booleans map to 1/0, everything else is `null`.
     */
    fun optInteger(json: JSONObject?, key: String): Int? {
        if (json == null) return null
        // Numbers are truncated toward zero, so 3.9 gives 3; the string " 42 " gives 42 after
        // trimming, but "3.9" gives null because toIntOrNull accepts only whole numbers.
        return when (val value = json.opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            is Boolean -> if (value) 1 else 0
            else -> null
        }
    }

    /** Loosely-coerced integer at [key], or [fallback] when absent/unconvertible. */
    fun getInt(json: JSONObject?, key: String, fallback: Int): Int =
        optInteger(json, key) ?: fallback

    /** The nested object at [key], or `null` when absent or not an object. */
    fun optJSONObject(json: JSONObject?, key: String): JSONObject? {
        if (json == null) return null
        // The type check is done first, as in optJSONArray, so getJSONObject cannot throw here.
        return if (json.opt(key) is JSONObject) json.getJSONObject(key) else null
    }

    /** All [JSONObject] elements of [array]; `emptyList()` for a `null` array. */
    fun toJsonObjectList(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        val result = mutableListOf<JSONObject>()
        for (i in 0 until array.length()) {
            val item = array.opt(i)
            // Nested arrays, primitives and JSON null are dropped, so the list can be shorter than
            // the array and its indexes need not match the array's.
            if (item is JSONObject) result.add(item)
        }
        return result
    }

    /** The nested array at [key] as a list of objects, skipping non-object values. */
    fun optJSONObjectList(json: JSONObject?, key: String): List<JSONObject> =
        optJSONArray(json, key)?.let(::toJsonObjectList) ?: emptyList()

    /** Parses [raw] as a JSON object; `null` for `null`, blank, or malformed input. */
    fun parseJsonOrNull(raw: String?): JSONObject? {
        // Blank input returns before parsing; any exception from the constructor, including input
        // whose top level is an array, becomes null.
        if (raw == null || raw.isBlank()) return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A string field, accepting numbers and booleans as their string
     * form. Returns the raw value without trimming; `null` when the key
     * is absent, the value is JSON null, or the value is of another
     * type.
     */
    fun optStringLoose(json: JSONObject?, key: String): String? = when (val value = json?.opt(key)) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> null
    }

    /** A non-blank string field; blank values are treated as absent. */
    fun optNonBlankString(json: JSONObject?, key: String): String? =
        optStringLoose(json, key)?.takeIf { it.isNotBlank() }

    /**
     * String elements of the nested array at [key]; numbers and booleans
     * are coerced to their string form, other element types are skipped.
     * Returns `emptyList()` when the field is absent or not an array.
     */
    fun optStringList(json: JSONObject?, key: String): List<String> {
        val array = optJSONArray(json, key) ?: return emptyList()
        // mapNotNull drops unsupported elements, e.g. ["a", 2, true, {}] yields ["a", "2",
        // "true"].
        return (0 until array.length()).mapNotNull { index ->
            when (val item = array.opt(index)) {
                is String -> item
                is Number, is Boolean -> item.toString()
                else -> null
            }
        }
    }
}
