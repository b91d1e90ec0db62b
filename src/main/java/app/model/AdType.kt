/*
 * The kinds of ad a slot can hold, each with the code the server uses for it in ad_type,
 * page_scopes and new_user_block_types.
 */
package app.model

enum class AdType(val code: String) {
    SPLASH("splash"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    NATIVE("native"),
    REWARD("reward");

    companion object {
        /** The type with this exact code, or null for a missing or unknown one. */
        fun fromCode(code: String?): AdType? = entries.firstOrNull { it.code == code }
    }
}
