/*
 * Turns an ad's SDK info and optional native data into a bounded JSON material object that always
 * carries a source tag. Text fields are cut to per-field limits and URLs go through sanitizeUrl.
 * Each field is written inside its own runCatching, so one throwing getter leaves the other fields
 * in place.
 */
package ad.banner

import android.net.Uri
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAdData
import org.json.JSONArray
import org.json.JSONObject

internal fun buildAdJson(info: AdInfo?, data: WMNativeAdData? = null): JSONObject {
    val json = JSONObject().put("source", "tobid_sdk")
    // Puts a non-blank value cut to the given length; failures are ignored.
    val truncated = { key: String, limit: Int, value: () -> String? ->
        runCatching {
            val normalized = value()?.takeIf { !it.isBlank() }
            if (normalized != null) json.put(key, normalized.take(limit))
        }
        Unit
    }

    truncated("material_id", 256) { info?.offerId }
    // Explicit data wins over info.nativeAdData. With neither, the object holds only source and
    // possibly material_id.
    val nativeData = data ?: runCatching { info?.nativeAdData }.getOrNull() ?: return json
    truncated("title", 512) { nativeData.title }
    truncated("description", 4_096) { nativeData.desc }
    truncated("cta_text", 256) { nativeData.ctaText }
    runCatching { json.put("interaction_type", nativeData.interactionType.toString()) }
    runCatching { nativeData.iconUrl?.sanitizeUrl()?.let { json.put("icon_url", it) } }
    // Entries that fail sanitizing are dropped before the cap of 20, so the cap counts kept URLs.
    // A missing image list still writes an empty array.
    runCatching {
        json.put(
            "image_urls",
            JSONArray(
                nativeData.imageList
                    ?.mapNotNull { it.imageUrl.sanitizeUrl() }
                    ?.take(20)
                    ?: emptyList<String>()
            )
        )
    }
    runCatching { nativeData.customizeVideo?.videoUrl.sanitizeUrl()?.let { json.put("video_url", it) } }
    runCatching {
        // Without appInfo none of the app_* keys are written.
        nativeData.appInfo?.let { app ->
            truncated("app_name", 256) { app.appName }
            truncated("app_package", 256) { app.appPackageName }
            truncated("developer_name", 256) { app.developerName }
        }
    }
    return json
}

// Accepts only http(s) URLs without user info and drops the fragment and any query
// parameter whose name looks like a credential or device identifier.
private fun String?.sanitizeUrl(): String? = runCatching {
    if (this == null) return@runCatching null
    val uri = Uri.parse(this)
    val scheme = uri.scheme
    val host = uri.host
    // The length limit applies to the raw input string, before any parameters are removed.
    if (scheme !in listOf("http", "https") || host == null || host.isBlank() || uri.userInfo != null || length > 4_096) {
        return@runCatching null
    }
    val sensitiveParamName = Regex(
        "token|secret|password|sign|auth|key|phone|mobile|imei|oaid|id_card",
        RegexOption.IGNORE_CASE,
    )
    // Names are matched by substring, so "keyword" is dropped for containing "key". A name that
    // survives keeps all its repeated values. For example, ?page=2&auth_token=x#top becomes
    // ?page=2.
    val retainedQuery = uri.queryParameterNames
        .filterNot(sensitiveParamName::containsMatchIn)
        .flatMap { key -> uri.getQueryParameters(key).map { value -> key to value } }
    uri.buildUpon()
        .clearQuery()
        .fragment(null)
        .apply { retainedQuery.forEach { (key, value) -> appendQueryParameter(key, value) } }
        .build()
        .toString()
}.getOrNull()
