/*
 * Turns the parsed onboarding.json asset into onboarding pages that are trimmed to the capability
 * keys that are switched on. loadOnboarding reads the asset into a config. buildCapabilities
 * derives the key set from feature flags and user state. buildPages then matches each page's
 * feature keys against that set to choose full, partial or fallback text. Required keys are read
 * with get* calls, so a missing key throws JSONException; the button and route fields fail at
 * construction, page fields only when buildPages runs.
 */
package app.model

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 新用户引导页配置：读取 asset onboarding.json（pages / neutral_route / chip 文案 / 说明文字）
 */
class OnboardingConfig(private val json: JSONObject) {
    companion object {
        /** 系统能力 → 引导能力 key 映射 */
        fun buildCapabilities(
            flags: FeatureFlags, isNewUser: Boolean,
            hasReward: Boolean,
            hasLevel: Boolean,
        ): Set<String> {
            val caps = mutableSetOf<String>()
            // Each of these five block kinds adds its own code when its flag is on; a kind whose
            // flag is off adds nothing.
            for (b in listOf(BlockKind.SignIn, BlockKind.Task, BlockKind.Reading, BlockKind.Invite, BlockKind.Shop)) {
                if (flags.isEnabled(b)) caps.add(b.code)
            }
            // newcomer needs both a new user and the Invite flag, so a new user with Invite off
            // gets no newcomer key.
            if (isNewUser && flags.isEnabled(BlockKind.Invite)) caps.add("newcomer")
            if (hasReward) caps.add("reward")
            if (hasLevel) caps.add("level")
            return caps
        }

        fun loadOnboarding(assets: AssetManager): OnboardingConfig {
            // use closes the reader once the whole asset has been read into one string.
            val text = assets.open("onboarding.json").bufferedReader().use { it.readText() }
            return OnboardingConfig(JSONObject(text))
        }

        private fun parseFeatures(array: JSONArray): List<OnboardingFeature> =
            List(array.length()) { i ->
                val f = array.getJSONObject(i)
                OnboardingFeature(f.getString("key"), f.getString("icon"), f.getString("title"), f.getString("note"))
            }

        private fun parseStrings(array: JSONArray): List<String> =
            List(array.length()) { array.getString(it) }
    }

    val next: String = json.getString("next")
    val finish: String = json.getString("finish")
    val skip: String = json.getString("skip")
    val routeNote: String = json.getString("route_note")
    val routeHelpers: List<String> = parseStrings(json.getJSONArray("route_helpers"))

    fun buildPages(capabilities: Set<String>): List<OnboardingPage> =
        List(json.getJSONArray("pages").length()) { i ->
            val page = json.getJSONArray("pages").getJSONObject(i)
            val fullFeatures = parseFeatures(page.getJSONArray("features"))
            val enabledFeatures = fullFeatures.filter { it.key in capabilities }
            // Three cases follow from this. With no features enabled, the fallback description and
            // fallback features are used, with no configured chips. With every feature enabled,
            // the page's own description, chips and rule are used. With only some enabled, the
            // shared partial_description and partial_rule are used, and chips is just the enabled
            // subset.
            val enabledAll = enabledFeatures.size == fullFeatures.size
            // 该页功能全关 → 用 fallback 兜底
            val fallback = page.getJSONObject("fallback")
            // Only the title switches to the fallback object; step is always read from the page
            // itself.
            val src = if (enabledFeatures.isEmpty()) fallback else page
            val step = page.getString("step")
            val title = parseStrings(src.getJSONArray("title"))
            val description = when {
                enabledFeatures.isEmpty() -> fallback.getString("description")
                enabledAll -> page.getString("description")
                else -> json.getString("partial_description")
            }
            // 该页能力全开才展示分流路线，否则中性候选
            val full = enabledAll &&
                capabilities.containsAll(listOf("sign_in", "task", "invite"))
            // The page route also needs sign_in, task and invite in the set, so a fully enabled
            // page without invite still gets neutral_route.
            val routeText = if (full) page.getJSONArray("route") else json.getJSONArray("neutral_route")
            val routeSegments = parseStrings(routeText)
            val chips = if (enabledFeatures.isEmpty()) parseFeatures(fallback.getJSONArray("features")) else enabledFeatures
            val configuredChips = if (enabledAll) parseStrings(page.getJSONArray("chips"))
                                  else emptyList()
            val rule = if (enabledAll) page.getString("rule")
                       else json.getString("partial_rule")
            OnboardingPage(step, title, description, routeSegments, chips, configuredChips, rule)
        }

    /** 替换 shop_note {coin} 占位 */
    fun formatShopNote(coin: String): String =
        json.getString("shop_note").replace("{coin}", coin)
}
