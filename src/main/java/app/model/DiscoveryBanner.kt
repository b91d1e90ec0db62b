/*
 * Describes a discovery banner parsed from JSON and decides whether to show it, given which
 * feature blocks are enabled.
 */
package app.model

import org.json.JSONObject

data class DiscoveryBanner(val id: String, val title: String, val imageUrl: String, val linkType: String, val targetId: String?, val externalUrl: String?, val page: String?, val body: String) {
    fun isVisibleTo(flags: FeatureFlags): Boolean {
        // Reading and product links, and page links by page name, map to a feature block, for
        // example link type PAGE with page family maps to Family.
        val block = when (linkType) {
            "READING" -> BlockKind.Reading
            "PRODUCT" -> BlockKind.Shop
            "PAGE" -> when (page) {
                "sign_in" -> BlockKind.SignIn
                "reading" -> BlockKind.Reading
                "tasks" -> BlockKind.Task
                "shop" -> BlockKind.Shop
                "family" -> BlockKind.Family
                "invite" -> BlockKind.Invite
                else -> null
            }
            else -> null
        }
        // A null block, from an unmapped link type or page name, shows the banner whatever the
        // flags say.
        return block == null || flags.isEnabled(block)
    }

    companion object {
        /**
         * id, title, image_url and link_type are required and throw JSONException if absent, while
         * body skips the blank and null filtering and becomes empty when missing.
         */
        fun fromJson(json: JSONObject): DiscoveryBanner {
            // Blank values and the literal "null" count as missing
            return DiscoveryBanner(
                id = json.getString("id"),
                title = json.getString("title"),
                imageUrl = json.getString("image_url"),
                linkType = json.getString("link_type"),
                targetId = json.optString("target_id").takeIf { it.isNotBlank() && it != "null" },
                externalUrl = json.optString("external_url").takeIf { it.isNotBlank() && it != "null" },
                page = json.optString("page").takeIf { it.isNotBlank() && it != "null" },
                body = json.optString("body"),
            )
        }
    }
}
