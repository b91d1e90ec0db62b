/*
 * Builds an immutable coupon activity record from a JSON object, reading each snake_case key
 * through JsonFields helpers and filling defaults so no field is null.
 */
package app.model

import org.json.JSONObject

/**
 * Being a data class, two activities with identical field values compare equal and can be copied
 * with changes.
 */
data class CouponActivity(
    val id: String,
    val title: String,
    val platform: String,
    val description: String,
    val conditions: String,
    val endsAt: String,
    val rewardEnabled: Boolean,
    val ratioBp: Int,
    val canClaim: Boolean,
    val imageUrl: String,
    val category: String,
    val categoryLabel: String,
) {
    companion object {
        fun parse(obj: JSONObject?): CouponActivity {
            // A null string result becomes empty, and the flags and ratioBp get false and 0 as
            // defaults. Category and its label get fixed fallbacks when empty or whitespace-only,
            // so a category of "  " yields "other".
            return CouponActivity(
                id = JsonFields.optStringLoose(obj, "id").orEmpty(),
                title = JsonFields.optStringLoose(obj, "title").orEmpty(),
                platform = JsonFields.optStringLoose(obj, "platform").orEmpty(),
                description = JsonFields.optStringLoose(obj, "description").orEmpty(),
                conditions = JsonFields.optStringLoose(obj, "conditions").orEmpty(),
                endsAt = JsonFields.optStringLoose(obj, "ends_at").orEmpty(),
                rewardEnabled = JsonFields.getBoolean(obj, "reward_enabled", false),
                ratioBp = JsonFields.getInt(obj, "ratio_bp", 0),
                canClaim = JsonFields.getBoolean(obj, "can_claim", false),
                imageUrl = JsonFields.optStringLoose(obj, "image_url").orEmpty(),
                category = JsonFields.optStringLoose(obj, "category").orEmpty().ifBlank { "other" },
                categoryLabel = JsonFields.optStringLoose(obj, "category_label").orEmpty().ifBlank { "其他" },
            )
        }
    }
}
