/*
 * Turns a possibly null sign-in JSON object into a complete SignInStatus. Each scalar field has a
 * fixed default, so a missing field or a null object still yields a usable value. Nested day
 * entries and the bonus are delegated to SignInDay and SignInBonus, and the reward ladder is
 * parsed leniently by parseLadder.
 */
package app.model

import org.json.JSONObject

data class SignInStatus(
    val signedToday: Boolean,
    val continuousDays: Int,
    val todayReward: Int,
    val tomorrowReward: Int,
    val makeupDays: Int,
    val ladder: List<Int>,
    val makeupAdType: String,
    val makeupAdPlatformCode: String?,
    val makeupAdSlotCode: String?,
    val today: String,
    val days: List<SignInDay>,
    val bonus: SignInBonus,
) {
    val isSignedToday: Boolean get() = signedToday

    companion object {
        val factory = SignInStatusFactory()
    }

    class SignInStatusFactory {
        /**
         * A null json is accepted; every getter then returns its default, so the result has false,
         * zeros, empty strings and empty lists.
         */
        fun parse(json: JSONObject?): SignInStatus {
            val fields = JsonFields
            val signedToday = fields.getBoolean(json, "signed_today", false)
            val continuousDays = fields.getInt(json, "continuous_days", 0)
            val todayReward = fields.getInt(json, "today_reward", 0)
            val tomorrowReward = fields.getInt(json, "tomorrow_reward", 0)
            val makeupDays = fields.getInt(json, "makeup_days", 0)
            val ladder = parseLadder(json)
            val makeupAdType = fields.optStringLoose(json, "makeup_ad_type") ?: ""
            val makeupAdPlatformCode = fields.optNonBlankString(json, "makeup_ad_platform_code")
            val makeupAdSlotCode = fields.optNonBlankString(json, "makeup_ad_slot_code")
            val today = fields.optStringLoose(json, "today") ?: ""
            val days = fields.optJSONObjectList(json, "days").map { SignInDay.fromJson(it) }
            // This reads the bonus directly with a safe call, so SignInBonus.fromJson receives null
            // when json is null or has no "bonus" object.
            val bonus = SignInBonus.fromJson(json?.optJSONObject("bonus"))
            return SignInStatus(
                signedToday,
                continuousDays,
                todayReward,
                tomorrowReward,
                makeupDays,
                ladder,
                makeupAdType,
                makeupAdPlatformCode,
                makeupAdSlotCode,
                today,
                days,
                bonus,
            )
        }

        /**
         * Keeps only entries that read as integers, in order, and silently drops the rest.
         * Example: [5, "  7 ", 10.9, "x", true] gives [5, 7, 10].
         */
        fun parseLadder(json: JSONObject?): List<Int> {
            // A missing ladder array returns an empty list instead of failing.
            val array = JsonFields.optJSONArray(json, "ladder") ?: return emptyList()
            val list = ArrayList<Int>()
            for (i in 0 until array.length()) {
                val value = array.opt(i)
                val parsed = when (value) {
                    is Number -> value.toInt()
                    is String -> value.trim().toIntOrNull()
                    else -> null
                }
                if (parsed != null) list += parsed
            }
            return list
        }
    }
}
