/*
 * The daily sign-in: the status (this week), the month calendar, today's sign-in and the make-up
 * of a missed day.
 *
 * Days are business days in Beijing time. A user's sign-ins map each signed date to the coins it
 * gave; the streak is the run of signed days up to today (or yesterday), and the day's reward is
 * the seed's ladder at the streak day it makes. Signing in credits the day's reward once
 * (SIGN_IN_REWARD); a second sign-in the same day answers already and credits nothing. A missed day
 * since joining, within makeup_days before today, can be made up once: only with the id of an
 * allowed signin_makeup display decision for that date whose "shown" execution event the user
 * uploaded; a decision makes up one day. The made-up day is credited its ladder reward at the
 * streak day it makes, and joins the streak.
 */
package stub;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignInRoutes {
    private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);

    private SignInRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/sign-in", call -> status(state, call.user(), System.currentTimeMillis()));
        server.route("GET", "/app/sign-in/calendar", call -> calendar(state, call, System.currentTimeMillis()));
        server.route("POST", "/app/sign-in", call -> signIn(state, call.user(), System.currentTimeMillis()));
        server.route("POST", "/app/sign-in/makeup", call -> makeup(state, call, System.currentTimeMillis()));
    }

    private static Map<String, Integer> signed(StubState state, String user) {
        return state.signIns.computeIfAbsent(user, u -> new HashMap<>());
    }

    /**
     * The sign-in status: the streak of signed days up to today (or yesterday), the seed's reward
     * ladder indexed by the streak, and this week's days from Monday to Sunday.
     */
    private static JSONObject status(StubState state, String user, long now) throws JSONException {
        JSONObject rules = state.seed.getJSONObject("sign_in");
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        JSONArray days = new JSONArray();
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        for (int i = 0; i < 7; i++) days.put(day(state, user, monday.plusDays(i), i + 1, today));
        int streak = streak(state, user, today);
        JSONObject bonusRules = rules.getJSONObject("bonus");
        boolean achieved = streak >= bonusRules.getInt("days");
        return summary(state, user, today)
                .put("makeup_ad_type", rules.getString("makeup_ad_type"))
                .put("makeup_ad_platform_code", rules.getString("makeup_ad_platform_code"))
                .put("makeup_ad_slot_code", rules.getString("makeup_ad_slot_code"))
                .put("today", today.toString())
                .put("days", days)
                .put("bonus", new JSONObject(bonusRules.toString())
                        .put("achieved", achieved)
                        .put("reward_coin", 0)
                        .put("status", achieved ? "ACHIEVED" : "NONE"));
    }

    /** One month's days (the current month without year and month), with the status's counters. */
    private static JSONObject calendar(StubState state, StubServer.Call call, long now) throws JSONException {
        String user = call.user();
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        int year = today.getYear();
        int month = today.getMonthValue();
        try {
            if (call.query.get("year") != null) year = Integer.parseInt(call.query.get("year"));
            if (call.query.get("month") != null) month = Integer.parseInt(call.query.get("month"));
        } catch (NumberFormatException e) {
            throw new StubServer.Failure(40001, "年月无效", 400);
        }
        if (month < 1 || month > 12) throw new StubServer.Failure(40001, "年月无效", 400);
        LocalDate first = LocalDate.of(year, month, 1);
        JSONArray days = new JSONArray();
        for (LocalDate date = first; date.getMonthValue() == month; date = date.plusDays(1)) {
            days.put(day(state, user, date, date.getDayOfMonth(), today));
        }
        return summary(state, user, today).put("year", year).put("month", month).put("days", days);
    }

    private static JSONObject summary(StubState state, String user, LocalDate today) throws JSONException {
        JSONObject rules = state.seed.getJSONObject("sign_in");
        JSONArray ladder = rules.getJSONArray("ladder");
        Map<String, Integer> signed = signed(state, user);
        boolean signedToday = signed.containsKey(today.toString());
        int streak = streak(state, user, today);
        int todayPosition = signedToday ? streak : streak + 1;
        return new JSONObject()
                .put("signed_today", signedToday)
                .put("continuous_days", streak)
                .put("today_reward", signedToday ? signed.get(today.toString()) : ladderAt(ladder, todayPosition))
                .put("tomorrow_reward", ladderAt(ladder, todayPosition + 1))
                .put("makeup_days", rules.getInt("makeup_days"))
                .put("ladder", new JSONArray(ladder.toString()));
    }

    /** One day: signed, today, missed (since joining) or future, with its reward and whether it can be made up. */
    private static JSONObject day(StubState state, String user, LocalDate date, int number, LocalDate today) throws JSONException {
        JSONArray ladder = state.seed.getJSONObject("sign_in").getJSONArray("ladder");
        Map<String, Integer> signed = signed(state, user);
        boolean isSigned = signed.containsKey(date.toString());
        boolean missed = !isSigned && date.isBefore(today) && !date.isBefore(joined(state, user, today));
        String status = isSigned ? "signed" : date.equals(today) ? "today" : missed ? "missed" : date.isBefore(today) ? "none" : "future";
        int position = streak(state, user, today) + (signed.containsKey(today.toString()) ? 0 : 1);
        int reward = isSigned ? signed.get(date.toString())
                : date.isBefore(today) ? 0 : ladderAt(ladder, position + (int) (date.toEpochDay() - today.toEpochDay()));
        return new JSONObject()
                .put("date", date.toString())
                .put("day", number)
                .put("status", status)
                .put("reward_coin", reward)
                .put("continuous_days", isSigned ? streakUpTo(signed, date) : 0)
                .put("can_makeup", canMakeup(state, user, date, today))
                .put("can_sign", status.equals("today"))
                .put("makeup", state.signInMakeups.getOrDefault(user, Map.of()).containsKey(date.toString()));
    }

    private static boolean canMakeup(StubState state, String user, LocalDate date, LocalDate today) throws JSONException {
        int makeupDays = state.seed.getJSONObject("sign_in").getInt("makeup_days");
        return !signed(state, user).containsKey(date.toString()) && date.isBefore(today)
                && !date.isBefore(joined(state, user, today)) && !date.isBefore(today.minusDays(makeupDays));
    }

    private static LocalDate joined(StubState state, String user, LocalDate today) {
        JSONObject profile = state.users.get(user);
        if (profile == null || profile.optString("created_at").isEmpty()) return today;
        return OffsetDateTime.parse(profile.optString("created_at")).atZoneSameInstant(BEIJING).toLocalDate();
    }

    /** Signs today in once: the reward of the streak day it makes goes to the wallet. */
    private static JSONObject signIn(StubState state, String user, long now) throws JSONException {
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        Map<String, Integer> signed = signed(state, user);
        if (signed.containsKey(today.toString())) {
            return result(state, user, today, true, signed.get(today.toString()));
        }
        int reward = ladderAt(state.seed.getJSONObject("sign_in").getJSONArray("ladder"), streakUpTo(signed, today.minusDays(1)) + 1);
        signed.put(today.toString(), reward);
        state.credit(user, reward, "SIGN_IN_REWARD", "每日签到", AdRoutes.iso(now));
        return result(state, user, today, false, reward);
    }

    /** Makes a missed day up once, with a shown signin_makeup ad decided for that date. */
    private static JSONObject makeup(StubState state, StubServer.Call call, long now) throws JSONException {
        String user = call.user();
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        LocalDate date;
        try {
            date = LocalDate.parse(call.body.optString("sign_date"));
        } catch (RuntimeException e) {
            throw new StubServer.Failure(40001, "补签日期无效", 400);
        }
        Map<String, Integer> signed = signed(state, user);
        if (signed.containsKey(date.toString())) return result(state, user, today, true, signed.get(date.toString()));
        if (!canMakeup(state, user, date, today)) throw new StubServer.Failure(40002, "该日期不可补签", 400);
        String requestId = call.body.optString("ad_request_id");
        JSONObject decision = state.displayDecisions.get(requestId);
        if (requestId.isEmpty() || decision == null || !decision.getString("owner").equals(user)
                || !decision.getString("scene").equals("signin_makeup") || !decision.getString("page").equals(date.toString())
                || !decision.getBoolean("allowed")) {
            throw new StubServer.Failure(40003, "请先观看广告再补签", 400);
        }
        boolean shown = false;
        for (JSONObject event : state.adEvents) {
            shown |= event.optString("owner_user_id").equals(user) && event.optString("kind").equals("shown")
                    && event.optString("request_id").equals(requestId);
        }
        if (!shown) throw new StubServer.Failure(40003, "广告尚未展示完成，请重新观看", 400);
        for (Map<String, String> made : state.signInMakeups.values()) {
            if (made.containsValue(requestId)) throw new StubServer.Failure(40900, "该广告已用于补签", 409);
        }
        int reward = ladderAt(state.seed.getJSONObject("sign_in").getJSONArray("ladder"), streakUpTo(signed, date.minusDays(1)) + 1);
        signed.put(date.toString(), reward);
        state.signInMakeups.computeIfAbsent(user, u -> new HashMap<>()).put(date.toString(), requestId);
        state.credit(user, reward, "SIGN_IN_REWARD", "补签 " + date, AdRoutes.iso(now));
        return result(state, user, today, false, reward);
    }

    /** What a sign-in or make-up answers (SignInResult): the reward given and the streak now. */
    private static JSONObject result(StubState state, String user, LocalDate today, boolean already, int reward) throws JSONException {
        JSONObject summary = summary(state, user, today);
        return new JSONObject()
                .put("already", already)
                .put("continuous_days", summary.getInt("continuous_days"))
                .put("reward_coin", reward)
                .put("balance_after", state.balance(user))
                .put("tomorrow_reward", summary.getInt("tomorrow_reward"))
                .put("held", false)
                .put("credited_coin", already ? 0 : reward)
                .put("bonus_reward_coin", 0)
                .put("bonus_held", false);
    }

    /** The streak as of today: the signed run ending today, else the one ending yesterday. */
    private static int streak(StubState state, String user, LocalDate today) {
        Map<String, Integer> signed = signed(state, user);
        return streakUpTo(signed, signed.containsKey(today.toString()) ? today : today.minusDays(1));
    }

    private static int streakUpTo(Map<String, Integer> signed, LocalDate last) {
        int streak = 0;
        while (signed.containsKey(last.minusDays(streak).toString())) streak++;
        return streak;
    }

    /** The reward of the [n]th day of a streak (1-based), the ladder repeating every its length days. */
    private static int ladderAt(JSONArray ladder, int n) throws JSONException {
        return ladder.getInt((n - 1) % ladder.length());
    }
}
