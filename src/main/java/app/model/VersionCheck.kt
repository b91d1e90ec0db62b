/*
 * Turns a possibly null version-check JSON object into a VersionCheck that is never null; latest
 * is parsed only when a nested latest object is present.
 */
package app.model

import org.json.JSONObject

/** 版本检查结果：是否有更新、是否强制更新，以及最新版本信息。 */
data class VersionCheck(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val latest: AppVersion?,
) {
    companion object {
        fun fromJson(json: JSONObject?): VersionCheck = with(JsonFields) {
            VersionCheck(
                hasUpdate = getBoolean(json, "has_update", false),
                forceUpdate = getBoolean(json, "force_update", false),
                latest = optJSONObject(json, "latest")?.let(AppVersion::parse),
            )
        }
    }
}
