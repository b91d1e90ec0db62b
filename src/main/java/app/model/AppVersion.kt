/*
 * Describes an app update read from JSON, with defaults for missing fields and the release note
 * split into lines.
 */
package app.model

import org.json.JSONObject

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val channel: String,
    val url: String,
    val fileHash: String?,
    val forceUpdate: Boolean,
    val minBuild: Int,
    val releaseNote: String?,
    val updateMethod: String,
    val storeUrl: String?,
    val marketPackage: String?,
) {
    /**
     * Unlike AppUser.parse, this takes a non-null object.
     */
    companion object Parser {
        /**
         * Missing fields fall back: version_code and min_build to 0, force_update to false,
         * strings to empty, update_method to "apk".
         */
        fun parse(json: JSONObject): AppVersion = AppVersion(
            versionCode = JsonFields.getInt(json, "version_code", 0),
            versionName = JsonFields.optStringLoose(json, "version_name").orEmpty(),
            channel = JsonFields.optStringLoose(json, "channel").orEmpty(),
            url = JsonFields.optStringLoose(json, "url").orEmpty(),
            fileHash = JsonFields.optNonBlankString(json, "file_hash"),
            forceUpdate = JsonFields.getBoolean(json, "force_update", false),
            minBuild = JsonFields.getInt(json, "min_build", 0),
            releaseNote = JsonFields.optNonBlankString(json, "release_note"),
            updateMethod = JsonFields.optStringLoose(json, "update_method") ?: "apk",
            storeUrl = JsonFields.optNonBlankString(json, "store_url"),
            marketPackage = JsonFields.optNonBlankString(json, "market_package"),
        )
    }

    /**
     * Example: "a\n  \n b " gives ["a", "b"]; a null note gives an empty list.
     */
    val releaseNoteLines: List<String> get() =
        releaseNote?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}
