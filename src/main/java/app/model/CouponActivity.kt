package app.model

import org.json.JSONObject

internal data class CouponActivity(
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
        /**
         * Accepts null. Missing strings become empty, flags false and ratioBp 0, so a sparse
         * object still yields an activity.
         */
        fun parse(obj: JSONObject?): CouponActivity {
            // Blank category and label fall back to "other" and "其他", so grouping never sees an
            // empty category.
            return CouponActivity(
                id = JsonFields.optString(obj, "id").orEmpty(),
                title = JsonFields.optString(obj, "title").orEmpty(),
                platform = JsonFields.optString(obj, "platform").orEmpty(),
                description = JsonFields.optString(obj, "description").orEmpty(),
                conditions = JsonFields.optString(obj, "conditions").orEmpty(),
                endsAt = JsonFields.optString(obj, "ends_at").orEmpty(),
                rewardEnabled = JsonFields.optBoolean(obj, "reward_enabled", false),
                ratioBp = JsonFields.optInt(obj, "ratio_bp", 0),
                canClaim = JsonFields.optBoolean(obj, "can_claim", false),
                imageUrl = JsonFields.optString(obj, "image_url").orEmpty(),
                category = JsonFields.optString(obj, "category").orEmpty().ifBlank { "other" },
                categoryLabel = JsonFields.optString(obj, "category_label").orEmpty().ifBlank { "其他" },
            )
        }
    }
}
