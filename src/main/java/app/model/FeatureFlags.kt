/*
 * An entitlement counts as on only when its BlockKind code is present and mapped to true; a
 * missing key means off.
 */
package app.model

/**
 * 能力开关。键名为功能 code，值为 true 时视为已开启。
 */
data class FeatureFlags(
    val entitlements: Map<String, Boolean> = emptyMap()
) {
    fun isEnabled(feature: BlockKind): Boolean = entitlements[feature.code] == true

    companion object {
        private val EMPTY = FeatureFlags()

        fun empty(): FeatureFlags = EMPTY
    }
}
