/*
 * Holds one month of sign-in data parsed from a single JSON object: scalar counters, a ladder list
 * built by SignInStatus.parse from the same whole object, and a day list built by
 * SignInDay.fromJson for each object under "days"; the weekday property then reads from that
 * parsed day list.
 */
package app.model

import app.model.SignInStatus
import org.json.JSONObject
import java.time.LocalDate

/** 签到页月历。 */
data class SignInCalendar(
    val year: Int,
    val month: Int,
    val makeupDays: Int,
    val signedToday: Boolean,
    val continuousDays: Int,
    val todayReward: Int,
    val ladder: List<Any>,
    val days: List<SignInDay>,
) {
    /** 星期几（周日为 0），无数据或日期解析失败时为 0。 */
    val firstDayWeekday: Int get() = days.firstOrNull()?.let {
        // Uses the first entry of days. ISO dayOfWeek runs 1 (Monday) to 7 (Sunday), so modulo 7
        // gives Sunday 0 and Saturday 6. A blank or malformed date throws inside runCatching and
        // becomes 0.
        runCatching { LocalDate.parse(it.date).dayOfWeek.value % 7 }.getOrDefault(0)
    } ?: 0

    companion object {
        /**
         * Every numeric and boolean field passes 0 or false as its fallback.
         */
        fun fromJson(json: JSONObject): SignInCalendar = SignInCalendar(
            year = JsonFields.getInt(json, "year", 0),
            month = JsonFields.getInt(json, "month", 0),
            makeupDays = JsonFields.getInt(json, "makeup_days", 0),
            signedToday = JsonFields.getBoolean(json, "signed_today", false),
            continuousDays = JsonFields.getInt(json, "continuous_days", 0),
            todayReward = JsonFields.getInt(json, "today_reward", 0),
            ladder = SignInStatus.factory.parseLadder(json),
            days = JsonFields.optJSONObjectList(json, "days").map { SignInDay.fromJson(it) },
        )
    }
}
