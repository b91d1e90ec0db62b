/*
 * The home screen's endpoints: banners, the wallet summary, personal notifications, CMS messages
 * and the welfare hub (tomorrow's reservation, meal and water slots, and their claims); the sign-in
 * status is SignInRoutes'.
 *
 * Banners and messages are the seed's, shared by all users. Each user's notifications are a copy
 * of the seed's, made at first access, whose read_at is set once by the read call. Welfare days are
 * business days in Beijing time: a reservation booked today is claimable tomorrow, a slot is
 * claimable within its daily window, and each target is claimed once a day. A claim starts READY
 * and names an interstitial ad (scene welfare_<n>); reporting the shown ad's request id credits the
 * wallet once, when a "shown" execution event of that request, scene and user has been uploaded,
 * else the claim waits as PENDING and is credited when the event turns up. Claims left unsettled
 * past their business day expire.
 */
package stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeRoutes {
    private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);
    private static final String[] WELFARE_KINDS = {"meal", "water"};

    private HomeRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/banners", call -> {
            call.user();
            return new JSONArray(state.seed.getJSONArray("banners").toString());
        });
        server.route("GET", "/app/banners/{id}", call -> {
            call.user();
            JSONObject banner = findById(state.seed.getJSONArray("banners"), call.path.get("id"));
            if (banner == null) throw new StubServer.Failure(40400, "轮播不存在", 404);
            return new JSONObject(banner.toString());
        });
        server.route("GET", "/app/wallet", call -> wallet(state, call.user()));
        server.route("GET", "/app/notifications", call -> {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject n : notifications(state, call.user())) items.add(notificationItem(n, false));
            items.sort(Comparator.comparing((JSONObject n) -> n.optString("created_at")).reversed());
            return StubServer.page(items, call, null);
        });
        server.route("GET", "/app/notifications/unread", call -> {
            int count = 0;
            for (JSONObject n : notifications(state, call.user())) if (n.isNull("read_at")) count++;
            return new JSONObject().put("count", count);
        });
        server.route("GET", "/app/notifications/{id}", call -> notificationItem(ownNotification(state, call), true));
        server.route("POST", "/app/notifications/{id}/read", call -> {
            JSONObject n = ownNotification(state, call);
            if (n.isNull("read_at")) n.put("read_at", AdRoutes.iso(System.currentTimeMillis()));
            return notificationItem(n, true);
        });
        server.route("GET", "/app/messages", call -> messages(state, call));
        server.route("GET", "/app/messages/{id}", call -> {
            call.user();
            JSONObject message = findById(state.seed.getJSONArray("messages"), call.path.get("id"));
            if (message == null) throw new StubServer.Failure(40400, "消息不存在", 404);
            return messageItem(state, message).put("body", message.getString("body"));
        });
        server.route("GET", "/app/welfare", call -> welfare(state, call.user(), System.currentTimeMillis()));
        server.route("POST", "/app/welfare/reservations", call -> reserve(state, call.user(), System.currentTimeMillis()));
        server.route("POST", "/app/welfare/claims", call -> claim(state, call, System.currentTimeMillis()));
        server.route("GET", "/app/welfare/claims/{id}", call -> {
            JSONObject claim = ownClaim(state, call);
            settleIfShown(state, claim, System.currentTimeMillis());
            return claimReply(claim);
        });
        server.route("POST", "/app/welfare/claims/{id}/interstitial", call -> interstitial(state, call));
    }

    private static JSONObject findById(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    // --- Wallet ---

    /** The balance, nothing locked, and the sum of today's credits in the ledger. */
    private static JSONObject wallet(StubState state, String user) throws JSONException {
        String today = AdRoutes.businessDay(System.currentTimeMillis());
        int earned = 0;
        for (JSONObject tx : state.ledger) {
            if (tx.getString("user_id").equals(user) && tx.getString("type").equals("CREDIT")
                    && day(tx.getString("created_at")).equals(today)) {
                earned += tx.getInt("amount");
            }
        }
        return new JSONObject().put("balance", state.balance(user)).put("locked", 0).put("today_earned", earned);
    }

    private static String day(String isoTime) {
        return OffsetDateTime.parse(isoTime).atZoneSameInstant(BEIJING).toLocalDate().toString();
    }

    // --- Notifications and messages ---

    /** The user's notifications, copied from the seed, unread, at first access. */
    private static List<JSONObject> notifications(StubState state, String user) throws JSONException {
        List<JSONObject> own = state.notifications.get(user);
        if (own == null) {
            own = new ArrayList<>();
            JSONArray seed = state.seed.getJSONArray("notifications");
            for (int i = 0; i < seed.length(); i++) own.add(new JSONObject(seed.getJSONObject(i).toString()).put("read_at", JSONObject.NULL));
            state.notifications.put(user, own);
        }
        return own;
    }

    private static JSONObject ownNotification(StubState state, StubServer.Call call) throws JSONException {
        for (JSONObject n : notifications(state, call.user())) {
            if (n.getString("id").equals(call.path.get("id"))) return n;
        }
        throw new StubServer.Failure(40400, "通知不存在", 404);
    }

    private static JSONObject notificationItem(JSONObject n, boolean withBody) throws JSONException {
        JSONObject item = new JSONObject()
                .put("id", n.getString("id"))
                .put("title", n.getString("title"))
                .put("created_at", n.getString("created_at"))
                .put("read_at", n.get("read_at"));
        return withBody ? item.put("body", n.getString("body")) : item;
    }

    /** A page of messages, pinned first then newest first, of one category when category_code names one. */
    private static JSONObject messages(StubState state, StubServer.Call call) throws JSONException {
        call.user();
        String category = call.query.getOrDefault("category_code", "").trim();
        if (category.equals("null")) category = "";
        JSONArray all = state.seed.getJSONArray("messages");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            if (category.isEmpty() || message.getString("category_code").equals(category)) items.add(messageItem(state, message));
        }
        items.sort(Comparator.comparing((JSONObject m) -> m.optBoolean("pinned"))
                .thenComparing(m -> m.optString("published_at")).reversed());
        return StubServer.page(items, call, new JSONArray(state.seed.getJSONArray("message_categories").toString()));
    }

    private static JSONObject messageItem(StubState state, JSONObject message) throws JSONException {
        String code = message.getString("category_code");
        JSONObject category = null;
        JSONArray categories = state.seed.getJSONArray("message_categories");
        for (int i = 0; i < categories.length() && category == null; i++) {
            if (categories.getJSONObject(i).getString("key").equals(code)) category = categories.getJSONObject(i);
        }
        return new JSONObject()
                .put("id", message.getString("id"))
                .put("category_code", code)
                .put("category_name", category == null ? code : category.getString("label"))
                .put("title", message.getString("title"))
                .put("summary", message.getString("summary"))
                .put("pinned", message.getBoolean("pinned"))
                .put("published_at", message.getString("published_at"));
    }

    // --- Welfare ---

    /** The welfare hub of [user] now: the sections with today's slot states, reservations and waiting claims. */
    private static JSONObject welfare(StubState state, String user, long now) throws JSONException {
        JSONObject rules = state.seed.getJSONObject("welfare");
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        JSONArray pending = new JSONArray();
        for (JSONObject claim : state.welfareClaims.values()) {
            if (!claim.getString("owner").equals(user)) continue;
            settleIfShown(state, claim, now);
            String status = claim.getString("status");
            if (status.equals("PENDING") || status.equals("HELD")) pending.put(claimReply(claim));
        }
        JSONArray reservations = new JSONArray();
        for (JSONObject reservation : state.welfareReservations.values()) {
            if (reservation.getString("owner").equals(user)) reservations.put(reservationReply(state, reservation, today));
        }
        JSONObject reservation = rules.getJSONObject("reservation");
        JSONObject reply = new JSONObject()
                .put("server_time", AdRoutes.iso(now))
                .put("next_refresh_at", nextRefresh(rules, today, now))
                .put("business_date", today.toString())
                .put("enabled", rules.getBoolean("enabled"))
                .put("reservation", new JSONObject()
                        .put("enabled", reservation.getBoolean("enabled"))
                        .put("amount", reservation.getInt("amount"))
                        .put("amount_max", reservation.optInt("amount_max")))
                .put("reservations", reservations)
                .put("pending_claims", pending);
        for (String kind : WELFARE_KINDS) {
            JSONObject section = rules.getJSONObject(kind);
            JSONArray slots = new JSONArray();
            JSONArray seeded = section.getJSONArray("slots");
            for (int i = 0; i < seeded.length(); i++) slots.put(slotReply(state, user, kind, seeded.getJSONObject(i), today, now));
            reply.put(kind, new JSONObject().put("enabled", section.getBoolean("enabled")).put("slots", slots));
        }
        return reply;
    }

    private static JSONObject slotReply(StubState state, String user, String kind, JSONObject slot, LocalDate today, long now) throws JSONException {
        JSONObject claim = claimOf(state, user, kind, slot.getString("id"), today.toString());
        boolean enabled = state.seed.getJSONObject("welfare").getBoolean("enabled")
                && state.seed.getJSONObject("welfare").getJSONObject(kind).getBoolean("enabled");
        String status = claim != null ? claim.getString("status") : !enabled ? "DISABLED" : windowStatus(slot, now);
        JSONObject reply = new JSONObject()
                .put("id", slot.getString("id"))
                .put("name", slot.getString("name"))
                .put("amount", slot.getInt("amount"))
                .put("amount_max", slot.optInt("amount_max"))
                .put("status", status)
                .put("starts_at", at(today, slot.getString("starts")))
                .put("ends_at", at(today, slot.getString("ends")));
        return claim == null ? reply : reply.put("claim", claimReply(claim));
    }

    /** FUTURE before the slot's daily window, EXPIRED after it, READY within it. */
    private static String windowStatus(JSONObject slot, long now) throws JSONException {
        LocalTime time = Instant.ofEpochMilli(now).atOffset(BEIJING).toLocalTime();
        if (time.isBefore(LocalTime.parse(slot.getString("starts")))) return "FUTURE";
        if (time.isAfter(LocalTime.parse(slot.getString("ends")))) return "EXPIRED";
        return "READY";
    }

    private static String at(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atOffset(BEIJING).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** The next slot start or end after now, or the next business day's start. */
    private static String nextRefresh(JSONObject rules, LocalDate today, long now) throws JSONException {
        long next = today.plusDays(1).atStartOfDay().toInstant(BEIJING).toEpochMilli();
        for (String kind : WELFARE_KINDS) {
            JSONArray slots = rules.getJSONObject(kind).getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) {
                for (String edge : new String[] {"starts", "ends"}) {
                    long t = today.atTime(LocalTime.parse(slots.getJSONObject(i).getString(edge)))
                            .toInstant(BEIJING).toEpochMilli() + (edge.equals("ends") ? 1000 : 0);
                    if (t > now && t < next) next = t;
                }
            }
        }
        return AdRoutes.iso(next);
    }

    private static JSONObject reservationReply(StubState state, JSONObject reservation, LocalDate today) throws JSONException {
        JSONObject claim = claimOf(state, reservation.getString("owner"), "reservation", reservation.getString("id"), reservation.getString("claim_date"));
        LocalDate claimDate = LocalDate.parse(reservation.getString("claim_date"));
        String status = claim != null ? claim.getString("status")
                : claimDate.isAfter(today) ? "BOOKED" : claimDate.equals(today) ? "READY" : "EXPIRED";
        JSONObject reply = new JSONObject()
                .put("id", reservation.getString("id"))
                .put("amount", reservation.getInt("amount"))
                .put("booked_date", reservation.getString("booked_date"))
                .put("claim_date", reservation.getString("claim_date"))
                .put("status", status);
        return claim == null ? reply : reply.put("claim", claimReply(claim));
    }

    /** Books tomorrow's reservation; a second booking the same business day answers the first. */
    private static JSONObject reserve(StubState state, String user, long now) throws JSONException {
        JSONObject rules = state.seed.getJSONObject("welfare");
        if (!rules.getBoolean("enabled") || !rules.getJSONObject("reservation").getBoolean("enabled")) {
            throw new StubServer.Failure(40300, "预约暂未开放");
        }
        LocalDate today = LocalDate.parse(AdRoutes.businessDay(now));
        for (JSONObject reservation : state.welfareReservations.values()) {
            if (reservation.getString("owner").equals(user) && reservation.getString("booked_date").equals(today.toString())) {
                return reservationReply(state, reservation, today);
            }
        }
        JSONObject reservation = new JSONObject()
                .put("id", "rv" + StubServer.newId())
                .put("owner", user)
                .put("amount", rules.getJSONObject("reservation").getInt("amount"))
                .put("booked_date", today.toString())
                .put("claim_date", today.plusDays(1).toString());
        state.welfareReservations.put(reservation.getString("id"), reservation);
        return reservationReply(state, reservation, today);
    }

    /** The user's claim of [kind]/[target] on [date], if any. */
    private static JSONObject claimOf(StubState state, String user, String kind, String target, String date) throws JSONException {
        for (JSONObject claim : state.welfareClaims.values()) {
            if (claim.getString("owner").equals(user) && claim.getString("kind").equals(kind)
                    && claim.getString("target_id").equals(target) && claim.getString("business_date").equals(date)) {
                return claim;
            }
        }
        return null;
    }

    /**
     * Opens a READY claim of today's reservation or of a slot within its window; the same target
     * claimed again the same day answers the existing claim.
     */
    private static JSONObject claim(StubState state, StubServer.Call call, long now) throws JSONException {
        String user = call.user();
        String kind = call.body.optString("kind");
        String target = call.body.optString("target_id");
        JSONObject rules = state.seed.getJSONObject("welfare");
        if (!List.of("reservation", "meal", "water").contains(kind) || target.isEmpty()) {
            throw new StubServer.Failure(40001, "领取参数无效", 400);
        }
        String today = AdRoutes.businessDay(now);
        JSONObject existing = claimOf(state, user, kind, target, today);
        if (existing != null) {
            settleIfShown(state, existing, now);
            return claimReply(existing);
        }
        JSONObject section = rules.getJSONObject(kind);
        if (!rules.getBoolean("enabled") || !section.getBoolean("enabled")) throw new StubServer.Failure(40300, "该福利暂未开放");
        String name;
        int amount;
        if (kind.equals("reservation")) {
            JSONObject reservation = state.welfareReservations.get(target);
            if (reservation == null || !reservation.getString("owner").equals(user)) {
                throw new StubServer.Failure(40400, "预约不存在", 404);
            }
            if (!reservation.getString("claim_date").equals(today)) {
                throw new StubServer.Failure(40010, "预约在 " + reservation.getString("claim_date") + " 当天领取");
            }
            name = section.getString("name");
            amount = reservation.getInt("amount");
        } else {
            JSONObject slot = findById(section.getJSONArray("slots"), target);
            if (slot == null) throw new StubServer.Failure(40400, "福利时段不存在", 404);
            String window = windowStatus(slot, now);
            if (!window.equals("READY")) {
                throw new StubServer.Failure(40010, window.equals("FUTURE") ? "还未到领取时间" : "本时段已结束，明天再来");
            }
            name = slot.getString("name");
            amount = slot.getInt("amount");
        }
        JSONObject ad = rules.getJSONObject("ad");
        JSONObject claim = new JSONObject()
                .put("id", "wc" + StubServer.newId())
                .put("owner", user)
                .put("kind", kind)
                .put("target_id", target)
                .put("name", name)
                .put("amount", amount)
                .put("status", "READY")
                .put("business_date", today)
                .put("ad_scene", section.getString("ad_scene"))
                .put("ad_slot_code", ad.getString("slot_code"))
                .put("ad_platform_code", ad.getString("platform_code"))
                .put("ad_type", ad.getString("ad_type"))
                .put("created_at", AdRoutes.iso(now));
        state.welfareClaims.put(claim.getString("id"), claim);
        return claimReply(claim);
    }

    private static JSONObject ownClaim(StubState state, StubServer.Call call) throws JSONException {
        JSONObject claim = state.welfareClaims.get(call.path.get("id"));
        if (claim == null || !claim.getString("owner").equals(call.user())) throw new StubServer.Failure(40400, "领取记录不存在", 404);
        return claim;
    }

    /**
     * Takes the shown ad's request id for a READY or PENDING claim and settles it; a request id
     * that already settled another claim is refused. A settled claim answers unchanged.
     */
    private static JSONObject interstitial(StubState state, StubServer.Call call) throws JSONException {
        JSONObject claim = ownClaim(state, call);
        String requestId = call.body.optString("request_id");
        if (requestId.isEmpty()) throw new StubServer.Failure(40001, "缺少广告请求编号", 400);
        long now = System.currentTimeMillis();
        expireIfDue(claim, now);
        String status = claim.getString("status");
        if (!status.equals("READY") && !status.equals("PENDING")) return claimReply(claim);
        for (JSONObject other : state.welfareClaims.values()) {
            if (other != claim && requestId.equals(other.optString("request_id"))) {
                throw new StubServer.Failure(40900, "该广告已用于其他领取", 409);
            }
        }
        claim.put("request_id", requestId).put("status", "PENDING");
        settleIfShown(state, claim, now);
        return claimReply(claim);
    }

    /**
     * Credits a PENDING claim once the user has uploaded a "shown" execution event of its request
     * id in its ad scene; expires an unsettled claim past its business day first.
     */
    private static void settleIfShown(StubState state, JSONObject claim, long now) throws JSONException {
        expireIfDue(claim, now);
        if (!claim.getString("status").equals("PENDING")) return;
        String user = claim.getString("owner");
        for (JSONObject event : state.adEvents) {
            if (event.optString("owner_user_id").equals(user) && event.optString("kind").equals("shown")
                    && event.optString("request_id").equals(claim.getString("request_id"))
                    && event.optString("scene").equals(claim.getString("ad_scene"))) {
                JSONObject tx = state.credit(user, claim.getInt("amount"), "WELFARE_" + claim.getString("kind").toUpperCase(Locale.ROOT), claim.getString("name"), AdRoutes.iso(now));
                claim.put("status", "CREDITED").put("wallet_tx_id", tx.getString("id")).put("credited_at", AdRoutes.iso(now));
                return;
            }
        }
    }

    private static void expireIfDue(JSONObject claim, long now) throws JSONException {
        String status = claim.getString("status");
        if ((status.equals("READY") || status.equals("PENDING"))
                && claim.getString("business_date").compareTo(AdRoutes.businessDay(now)) < 0) {
            claim.put("status", "EXPIRED");
        }
    }

    /** The claim the app parses (WelfareClaim), without the owner and request id. */
    private static JSONObject claimReply(JSONObject claim) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String key : new String[] {"id", "kind", "target_id", "name", "amount", "status", "business_date",
                "ad_scene", "ad_slot_code", "ad_platform_code", "ad_type", "created_at"}) {
            reply.put(key, claim.get(key));
        }
        return reply
                .put("ad_session_id", JSONObject.NULL)
                .put("wallet_tx_id", claim.has("wallet_tx_id") ? claim.getString("wallet_tx_id") : JSONObject.NULL);
    }
}
