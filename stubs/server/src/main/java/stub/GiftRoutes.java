/*
 * The gift check-in ("白拿好物"): activities (seed "gift_activities") listed with a required-days
 * filter, the user's running participation, joining one, a daily check-in that takes the request
 * id of an allowed gift_<participation id> display decision whose "shown" execution event the user
 * uploaded (one a day, each ad once; a missed day resets the streak), and on reaching the required
 * days a voucher for the activity's product (VoucherRoutes.issue) while the activity's voucher
 * stock lasts, else READY with an issuance error until a retry issues it; cancelling ends a round.
 */
package stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GiftRoutes {
    private GiftRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        JSONArray seeded = state.seed.optJSONArray("gift_activities");
        try {
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                state.giftActivities.put(seeded.getJSONObject(i).getString("id"), seeded.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("seed gift_activities", e);
        }
        server.route("GET", "/app/gifts/activities", call -> {
            String user = call.user();
            String days = call.query.getOrDefault("required_days", "");
            TreeSet<Integer> offered = new TreeSet<>();
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject activity : state.giftActivities.values()) {
                offered.add(activity.getInt("required_days"));
                if (days.isEmpty() || days.equals(String.valueOf(activity.getInt("required_days")))) {
                    items.add(view(state, user, activity));
                }
            }
            JSONArray filters = new JSONArray();
            for (int d : offered) filters.put(new JSONObject().put("key", String.valueOf(d)).put("label", d + "天"));
            return StubServer.page(items, call, filters);
        });
        server.route("GET", "/app/gifts/activities/{id}", call -> view(state, call.user(), activity(state, call.path.get("id"))));
        server.route("GET", "/app/gifts/state", call -> {
            String user = call.user();
            String today = AdRoutes.businessDay(System.currentTimeMillis());
            JSONObject current = running(state, user);
            boolean rewardedToday = false;
            for (JSONObject p : state.giftParticipations.values()) {
                rewardedToday |= p.getString("user_id").equals(user) && p.getString("status").equals("REWARDED")
                        && today.equals(p.optString("rewarded_on"));
            }
            return new JSONObject()
                    .put("current", current == null ? JSONObject.NULL : participation(current, today))
                    .put("can_start_today", current == null && !rewardedToday);
        });
        server.route("POST", "/app/gifts/activities/{id}/join", call -> join(state, call));
        server.route("POST", "/app/gifts/participations/{id}/check-in", call -> checkIn(state, call));
        server.route("POST", "/app/gifts/participations/{id}/retry-issue", call -> {
            JSONObject p = own(state, call);
            long now = System.currentTimeMillis();
            if (p.getString("status").equals("READY")) issue(state, p, now);
            return participation(p, AdRoutes.businessDay(now));
        });
        server.route("POST", "/app/gifts/participations/{id}/cancel", call -> {
            JSONObject p = own(state, call);
            if (!p.getString("status").equals("ACTIVE")) throw new StubServer.Failure(40002, "当前活动不可取消", 400);
            p.put("status", "CANCELED");
            return new JSONObject();
        });
    }

    private static JSONObject activity(StubState state, String id) {
        JSONObject activity = state.giftActivities.get(id);
        if (activity == null) throw new StubServer.Failure(40400, "礼品活动不存在", 404);
        return activity;
    }

    private static JSONObject view(StubState state, String user, JSONObject activity) throws JSONException {
        boolean claimed = false;
        for (JSONObject p : state.giftParticipations.values()) {
            claimed |= p.getString("user_id").equals(user) && p.getString("activity_id").equals(activity.getString("id"))
                    && p.getString("status").equals("REWARDED");
        }
        JSONObject product;
        try {
            product = ShopRoutes.product(state, activity.getString("product_id"));
        } catch (StubServer.Failure gone) {
            product = null;
        }
        return new JSONObject()
                .put("id", activity.getString("id"))
                .put("name", activity.getString("name"))
                .put("required_days", activity.getInt("required_days"))
                .put("status", activity.getString("status"))
                .put("claimed", claimed)
                .put("ad_slot_code", activity.optString("ad_slot_code"))
                .put("ad_platform_code", activity.optString("ad_platform_code"))
                .put("ends_at", activity.optString("ends_at"))
                .put("product", product == null ? JSONObject.NULL : product)
                .put("voucher", new JSONObject().put("face_value", activity.getInt("face_value")));
    }

    /** The user's ACTIVE or READY participation, if any. */
    private static JSONObject running(StubState state, String user) throws JSONException {
        for (JSONObject p : state.giftParticipations.values()) {
            String status = p.getString("status");
            if (p.getString("user_id").equals(user) && (status.equals("ACTIVE") || status.equals("READY"))) return p;
        }
        return null;
    }

    private static JSONObject own(StubState state, StubServer.Call call) throws JSONException {
        JSONObject p = state.giftParticipations.get(call.path.get("id"));
        if (p == null || !p.getString("user_id").equals(call.user())) throw new StubServer.Failure(40400, "参与记录不存在", 404);
        return p;
    }

    private static JSONObject join(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        JSONObject activity = activity(state, call.path.get("id"));
        long now = System.currentTimeMillis();
        String today = AdRoutes.businessDay(now);
        if (!activity.getString("status").equals("OPEN")) throw new StubServer.Failure(40002, "活动当前未开放", 400);
        if (running(state, user) != null) throw new StubServer.Failure(40900, "请先完成或取消进行中的活动", 409);
        for (JSONObject p : state.giftParticipations.values()) {
            if (!p.getString("user_id").equals(user) || !p.getString("status").equals("REWARDED")) continue;
            if (p.getString("activity_id").equals(activity.getString("id"))) throw new StubServer.Failure(40901, "每个活动限领一次", 409);
            if (today.equals(p.optString("rewarded_on"))) throw new StubServer.Failure(40902, "今天已领取礼品券，新一轮明天开始", 409);
        }
        JSONObject p = new JSONObject()
                .put("id", String.valueOf(state.giftParticipations.size() + 1))
                .put("user_id", user)
                .put("activity_id", activity.getString("id"))
                .put("status", "ACTIVE")
                .put("required_days", activity.getInt("required_days"))
                .put("check_dates", new JSONArray())
                .put("ad_requests", new JSONArray())
                .put("voucher_id", JSONObject.NULL)
                .put("issuance_error", JSONObject.NULL)
                .put("created_at", AdRoutes.iso(now));
        state.giftParticipations.put(p.getString("id"), p);
        return participation(p, today);
    }

    /**
     * Checks the day in once with an allowed gift_<id> decision of the user whose ad was shown; a
     * missed day has already emptied the streak. The last day issues the voucher.
     */
    private static JSONObject checkIn(StubState state, StubServer.Call call) throws JSONException {
        JSONObject p = own(state, call);
        String user = p.getString("user_id");
        long now = System.currentTimeMillis();
        String today = AdRoutes.businessDay(now);
        resetIfMissed(p, today);
        if (!p.getString("status").equals("ACTIVE")) throw new StubServer.Failure(40002, "当前活动不可打卡", 400);
        JSONArray dates = p.getJSONArray("check_dates");
        if (dates.length() > 0 && dates.getString(dates.length() - 1).equals(today)) {
            throw new StubServer.Failure(40900, "今日已打卡，明天再来", 409);
        }
        String requestId = call.body.optString("request_id");
        JSONObject decision = state.displayDecisions.get(requestId);
        if (requestId.isEmpty() || decision == null || !decision.getString("owner").equals(user)
                || !decision.getString("scene").equals("gift_" + p.getString("id")) || !decision.getBoolean("allowed")) {
            throw new StubServer.Failure(40003, "请先观看广告再打卡", 400);
        }
        boolean shown = false;
        for (JSONObject event : state.adEvents) {
            shown |= event.optString("owner_user_id").equals(user) && event.optString("kind").equals("shown")
                    && event.optString("request_id").equals(requestId);
        }
        if (!shown) throw new StubServer.Failure(40003, "广告尚未展示完成，请重新观看", 400);
        for (JSONObject other : state.giftParticipations.values()) {
            JSONArray used = other.getJSONArray("ad_requests");
            for (int i = 0; i < used.length(); i++) {
                if (used.getString(i).equals(requestId)) throw new StubServer.Failure(40901, "该广告已用于打卡", 409);
            }
        }
        p.getJSONArray("ad_requests").put(requestId);
        dates.put(today);
        String message = null;
        if (dates.length() >= p.getInt("required_days")) {
            p.put("status", "READY");
            issue(state, p, now);
            message = p.getString("status").equals("REWARDED") ? null : p.optString("issuance_error");
        }
        return new JSONObject()
                .put("pending", false)
                .put("participation", participation(p, today))
                .put("message", message == null ? JSONObject.NULL : message);
    }

    /** Issues a READY participation's voucher from the activity's stock, or records why it could not. */
    private static void issue(StubState state, JSONObject p, long now) throws JSONException {
        JSONObject activity = activity(state, p.getString("activity_id"));
        int stock = activity.optInt("voucher_stock");
        if (stock <= 0) {
            p.put("issuance_error", "礼品券库存不足，请稍后重试领取");
            return;
        }
        activity.put("voucher_stock", stock - 1);
        JSONObject voucher = VoucherRoutes.issue(state, p.getString("user_id"), activity.getString("product_id"),
                activity.getString("name"), activity.getInt("face_value"), "ACTIVITY", activity.getString("id"), now,
                activity.optInt("voucher_days", 30));
        p.put("status", "REWARDED").put("voucher_id", voucher.getString("id")).put("issuance_error", JSONObject.NULL)
                .put("rewarded_on", AdRoutes.businessDay(now));
    }

    /** An ACTIVE round whose last check-in is before yesterday starts over. */
    private static void resetIfMissed(JSONObject p, String today) throws JSONException {
        JSONArray dates = p.getJSONArray("check_dates");
        if (!p.getString("status").equals("ACTIVE") || dates.length() == 0) return;
        if (LocalDate.parse(dates.getString(dates.length() - 1)).isBefore(LocalDate.parse(today).minusDays(1))) {
            p.put("check_dates", new JSONArray());
        }
    }

    private static JSONObject participation(JSONObject p, String today) throws JSONException {
        resetIfMissed(p, today);
        JSONArray dates = p.getJSONArray("check_dates");
        return new JSONObject()
                .put("id", p.getString("id"))
                .put("activity_id", p.getString("activity_id"))
                .put("status", p.getString("status"))
                .put("required_days", p.getInt("required_days"))
                .put("streak", dates.length())
                .put("today_checked", dates.length() > 0 && dates.getString(dates.length() - 1).equals(today))
                .put("voucher_id", p.opt("voucher_id"))
                .put("issuance_error", p.opt("issuance_error"))
                .put("check_dates", new JSONArray(dates.toString()))
                .put("pending_ad_session_id", JSONObject.NULL)
                .put("created_at", p.getString("created_at"));
    }
}
