/*
 * Assembles client configuration from startup JSON by delegating each nested section to its own
 * parser. The UI config is passed in by the caller rather than read from this JSON. filterUnagreed
 * compares the agreements against the consents stored locally.
 */
package app.model

import org.json.JSONObject

data class ClientConfig(
    val serverTime: String?,
    val agreements: List<AgreementBrief>,
    val features: ClientFeatures,
    val wechat: WechatClientConfig,
    val platform: PlatformInfo,
    val ui: BrandStyle = BrandStyle.DEFAULT,
    val entryPolicy: EntryPolicy = EntryPolicy(),
    val umengEnabled: Boolean = false,
    val startupVoice: StartupVoice = StartupVoice(),
) {
    /**
     * Returns the agreements whose stored consent key differs from the current one, keeping their
     * order. Example: agreed {"privacy":"v1"} against a privacy agreement with consentKey "v2"
     * returns that agreement. A code missing from the map also returns it.
     */
    fun filterUnagreed(agreed: Map<String, String>): List<AgreementBrief> {
        val list = ArrayList<AgreementBrief>()
        for (agreement in agreements) {
            val current = agreed[agreement.code]
            if (current != agreement.consentKey) {
                list += agreement
            }
        }
        return list
    }

    companion object {
        val factory = ClientConfigFactory()
    }

    class ClientConfigFactory {
        /**
         * json may be null; each helper then falls back, so the sections end up with their own
         * defaults and agreements is empty.
         */
        fun parse(json: JSONObject?, ui: BrandStyle): ClientConfig {
            val fields = JsonFields
            val serverTime = fields.optNonBlankString(json, "server_time")
            val agreements = fields.optJSONObjectList(json, "agreements").map { AgreementBrief.fromJson(it) }
            val features = ClientFeatures.fromJson(fields.optJSONObject(json, "features"))
            val wechat = WechatClientConfig.factory.parse(fields.optJSONObject(json, "wechat"))
            val platform = PlatformInfo.fromJson(fields.optJSONObject(json, "platform"))
            val entryPolicy = EntryPolicy.parse(fields.optJSONObject(json, "entry_policy"))
            val umengEnabled = fields.getBoolean(json, "umeng_enabled", false)
            // startup_voice is read with a direct safe call, so StartupVoice.fromJson gets null when
            // json is null or the key is absent.
            val startupVoice = StartupVoice.fromJson(json?.optJSONObject("startup_voice"))
            return ClientConfig(serverTime, agreements, features, wechat, platform, ui, entryPolicy, umengEnabled, startupVoice)
        }
    }
}
