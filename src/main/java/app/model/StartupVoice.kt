/*
 * Reads startup voice settings and falls back to the field defaults when the object or a key is
 * missing.
 */
package app.model

import org.json.JSONObject

data class StartupVoice(
    val enabled: Boolean = true,
    val url: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L,
) {
    companion object {
        /**
         * A null object yields enabled true, an empty url and sha256, and size 0.
         */
        fun fromJson(obj: JSONObject?): StartupVoice =
            StartupVoice(
                enabled = obj?.optBoolean("enabled", true) ?: true,
                url = obj?.optString("url").orEmpty(),
                sha256 = obj?.optString("sha256").orEmpty(),
                sizeBytes = obj?.optLong("size_bytes", 0L) ?: 0L,
            )
    }
}
