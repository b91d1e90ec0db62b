/*
 * The ad endpoints: the ad config, display decisions for interstitial ads, reward sessions and
 * their completion, the reward status, the reward box and its watch history, and the ad event
 * uploads (execution events, impressions, reward acknowledgements, content checks).
 *
 * The stub has no ad network behind it to call back when a reward video was watched, so the app's
 * own reports stand for that callback: a "rewarded" execution event whose request also reported a
 * "shown" event carrying the session id in the SDK options (reward_session_id) verifies the session.
 * A session completes when the app posts its completion (completed true credits at once, false
 * makes it incomplete, null waits for the verification) and is verified; it then credits the
 * owner's wallet once, with seed reward_box.reward_amount. A second completion answers the settled
 * status and credits nothing. The reward box counts today's credited plays (business days in
 * Beijing time) against reward_box.daily_limit, and the last credit starts a cooldown of
 * reward_box.cooldown_sec; a new reward session is refused while either holds.
 */
package stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdRoutes {
    private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);

    private AdRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/ads/config", call -> adsConfig(state));
        server.route("POST", "/app/ads/display-decisions", call -> decide(state, call));
        server.route("POST", "/app/ads/display-decisions/{id}/release", call -> {
            JSONObject decision = ownDecision(state, call);
            decision.put("released", true);
            return new JSONObject().put("decision_id", decision.getString("id")).put("released", true);
        });
        server.route("POST", "/app/ads/reward-sessions", call -> createRewardSession(state, call));
        server.route("POST", "/app/ads/reward-sessions/{id}/complete", call -> completeRewardSession(state, call));
        server.route("GET", "/app/ads/reward-status", call -> {
            JSONObject session = state.rewardSessions.get(call.query.get("event_id"));
            if (session == null || !session.getString("owner").equals(call.user())) {
                throw new StubServer.Failure(40400, "奖励记录不存在", 404);
            }
            expireIfDue(session, System.currentTimeMillis());
            return status(state, session);
        });
        server.route("GET", "/app/ads/reward-box", call -> rewardBox(state, call.user(), System.currentTimeMillis()));
        server.route("GET", "/app/ads/watch-history", call -> watchHistory(state, call));
        server.route("POST", "/app/ads/execution-events", call -> executionEvents(state, call));
        server.route("POST", "/app/ads/impression", call -> receipt(state, call, "impression"));
        server.route("POST", "/app/ads/ack", call -> receipt(state, call, "ack"));
        server.route("POST", "/app/ads/content-check", call -> contentCheck(state, call));
    }

    /** A copy of the seed's ad config, so callers cannot change the seed. */
    private static JSONObject adsConfig(StubState state) throws JSONException {
        return new JSONObject(state.seed.getJSONObject("ads_config").toString());
    }

    private static JSONObject findSlot(StubState state, String code, String platformCode, String adType) throws JSONException {
        JSONArray slots = state.seed.getJSONObject("ads_config").getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            if (slot.getString("code").equals(code) && (platformCode == null || slot.getString("platform_code").equals(platformCode))
                    && (adType == null || slot.getString("ad_type").equals(adType))) {
                return slot;
            }
        }
        return null;
    }

    // --- Display decisions ---

    /**
     * Interstitial ads need the server's permission: allowed for welfare scenes (signin_makeup,
     * welfare_n, gift_n) and for pages in page_scopes.interstitial, up to the slot's daily limit of
     * allowed decisions. The same decision id answers the same decision again.
     */
    private static JSONObject decide(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        String id = call.body.optString("decision_id");
        if (id.isEmpty()) throw new StubServer.Failure(40001, "缺少展示许可编号", 400);
        JSONObject known = state.displayDecisions.get(id);
        if (known != null) {
            if (!known.getString("owner").equals(user)) throw new StubServer.Failure(40900, "展示许可不属于当前账号", 409);
            return decisionReply(state, known);
        }
        String scene = call.body.optString("scene");
        String page = call.body.optString("business_id");
        long now = System.currentTimeMillis();
        JSONObject config = state.seed.getJSONObject("ads_config");
        JSONObject slot = firstOfType(config, "interstitial");
        String reason = "";
        if (config.optBoolean("ads_disabled") || slot == null) {
            reason = "广告暂不可用";
        } else if (!scene.matches("signin_makeup|(?:welfare|gift)_[1-9][0-9]*") && !inScope(config, "interstitial", page)) {
            reason = "当前页面未开放插屏广告";
        } else if (slot.optInt("freq_limit_per_day") > 0
                && allowedToday(state, user, businessDay(now)) >= slot.optInt("freq_limit_per_day")) {
            reason = "今日插屏广告次数已达上限，请明天再试";
        }
        JSONObject decision = new JSONObject()
                .put("id", id)
                .put("owner", user)
                .put("scene", scene)
                .put("page", page)
                .put("allowed", reason.isEmpty())
                .put("reason", reason)
                .put("released", false)
                .put("created_at", now);
        state.displayDecisions.put(id, decision);
        return decisionReply(state, decision);
    }

    private static JSONObject decisionReply(StubState state, JSONObject decision) throws JSONException {
        boolean allowed = decision.getBoolean("allowed") && !decision.getBoolean("released");
        JSONObject config = adsConfig(state);
        JSONArray slots = new JSONArray();
        if (allowed) {
            JSONArray all = config.getJSONArray("slots");
            for (int i = 0; i < all.length(); i++) {
                JSONObject slot = all.getJSONObject(i);
                if (!slot.getString("ad_type").equals("interstitial")) continue;
                slots.put(slot.put("decision_id", decision.getString("id"))
                        .put("business_id", decision.getString("page"))
                        .put("scene", decision.getString("scene"))
                        .put("decision_valid_ms", state.seed.getJSONObject("display_decision").getLong("valid_ms")));
            }
        }
        String reason = decision.getBoolean("released") ? "展示许可已释放" : decision.getString("reason");
        return new JSONObject()
                .put("decision_id", decision.getString("id"))
                .put("allowed", allowed)
                .put("reason", reason)
                .put("config", config.put("slots", slots));
    }

    private static JSONObject ownDecision(StubState state, StubServer.Call call) throws JSONException {
        JSONObject decision = state.displayDecisions.get(call.path.get("id"));
        if (decision == null || !decision.getString("owner").equals(call.user())) {
            throw new StubServer.Failure(40400, "展示许可不存在", 404);
        }
        return decision;
    }

    private static int allowedToday(StubState state, String user, String day) throws JSONException {
        int count = 0;
        for (JSONObject decision : state.displayDecisions.values()) {
            if (decision.getString("owner").equals(user) && decision.getBoolean("allowed")
                    && businessDay(decision.getLong("created_at")).equals(day)) {
                count++;
            }
        }
        return count;
    }

    private static JSONObject firstOfType(JSONObject config, String adType) throws JSONException {
        JSONArray slots = config.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            if (slots.getJSONObject(i).getString("ad_type").equals(adType)) return slots.getJSONObject(i);
        }
        return null;
    }

    private static boolean inScope(JSONObject config, String adType, String page) throws JSONException {
        JSONArray pages = config.optJSONObject("page_scopes") == null ? null : config.getJSONObject("page_scopes").optJSONArray(adType);
        if (pages == null) return false;
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getString(i).equals(page)) return true;
        }
        return false;
    }

    // --- Reward sessions ---

    private static JSONObject createRewardSession(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        String requestId = call.body.optString("request_id");
        if (requestId.isEmpty()) throw new StubServer.Failure(40001, "缺少请求编号", 400);
        for (JSONObject session : state.rewardSessions.values()) {
            if (session.getString("owner").equals(user) && session.getString("request_id").equals(requestId)) {
                return sessionReply(session);
            }
        }
        String slotCode = call.body.optString("slot_code");
        String platformCode = call.body.optString("platform_code");
        if (state.seed.getJSONObject("ads_config").optBoolean("ads_disabled")
                || findSlot(state, slotCode, platformCode, "reward") == null) {
            throw new StubServer.Failure(40010, "激励视频广告位不存在");
        }
        long now = System.currentTimeMillis();
        JSONObject rules = state.seed.getJSONObject("reward_box");
        if (slotCode.equals(rules.getString("slot_code"))) {
            JSONObject box = rewardBox(state, user, now);
            if (box.getString("reason").equals("daily_limit")) {
                throw new StubServer.Failure(40011, "今日激励视频次数已用完，明天再来");
            }
            if (box.getString("reason").equals("cooling")) {
                long left = (OffsetDateTime.parse(box.getString("next_available_at")).toInstant().toEpochMilli() - now + 999) / 1000;
                throw new StubServer.Failure(40012, "请在 " + left + " 秒后再试");
            }
            if (!box.getBoolean("playable")) throw new StubServer.Failure(40013, box.getString("message"));
        }
        JSONObject session = new JSONObject()
                .put("id", "rs" + StubServer.newId())
                .put("token", "st" + StubServer.newId())
                .put("owner", user)
                .put("request_id", requestId)
                .put("slot_code", slotCode)
                .put("platform_code", platformCode)
                .put("scene", call.body.optString("scene"))
                .put("display_decision_id", call.body.optString("display_decision_id"))
                .put("created_at", now)
                .put("expires_at", now + rules.getInt("session_ttl_sec") * 1000L)
                .put("status", "awaiting_completion")
                .put("wallet_amount", 0);
        state.rewardSessions.put(session.getString("id"), session);
        return sessionReply(session);
    }

    private static JSONObject sessionReply(JSONObject session) throws JSONException {
        return new JSONObject()
                .put("session_id", session.getString("id"))
                .put("session_token", session.getString("token"))
                .put("owner_user_id", session.getString("owner"))
                .put("expires_at", Instant.ofEpochMilli(session.getLong("expires_at")).toString());
    }

    /**
     * Completes a session once: expired past its expiry, incomplete when the app says so, settled
     * (credited, or no_reward past today's limit) when the app says completed or the reward was
     * verified, else awaiting_receipt until the verification comes. A settled session answers its
     * status again.
     */
    private static JSONObject completeRewardSession(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        JSONObject session = state.rewardSessions.get(call.path.get("id"));
        if (session == null) throw new StubServer.Failure(40400, "奖励会话不存在", 404);
        if (!session.getString("owner").equals(user)) throw new StubServer.Failure(40900, "奖励会话不属于当前账号", 409);
        if (!session.getString("token").equals(call.body.optString("session_token"))) {
            throw new StubServer.Failure(40001, "奖励会话凭据无效", 400);
        }
        long now = System.currentTimeMillis();
        expireIfDue(session, now);
        if (!isOpen(session)) return status(state, session);
        boolean given = call.body.has("completed") && !call.body.isNull("completed");
        String transId = call.body.optString("trans_id");
        if (!transId.isEmpty()) session.put("trans_id", transId);
        session.put("ready", true).put("shown", call.body.optBoolean("shown")).put("completed_at", now);
        if (given && !call.body.getBoolean("completed")) {
            session.put("status", "incomplete");
        } else if (given || session.optBoolean("verified")) {
            settle(state, session, now);
        } else {
            session.put("status", "awaiting_receipt");
        }
        return status(state, session);
    }

    /** Credits a completed, verified session, or settles it as no_reward past today's limit. */
    private static void settle(StubState state, JSONObject session, long now) throws JSONException {
        String user = session.getString("owner");
        JSONObject rules = state.seed.getJSONObject("reward_box");
        session.put("verified", true).put("settled_at", now);
        if (session.getString("slot_code").equals(rules.getString("slot_code"))
                && creditedToday(state, user, businessDay(now)) >= rules.getInt("daily_limit")) {
            session.put("status", "no_reward");
            return;
        }
        int amount = rules.getInt("reward_amount");
        JSONObject tx = state.credit(user, amount, "TASK_REWARD", "广告展示收益（reward）", iso(now));
        session.put("status", "credited").put("wallet_amount", amount).put("transaction_id", tx.getString("id"));
    }

    /** Still waiting for the app's completion or for the reward's verification. */
    private static boolean isOpen(JSONObject session) throws JSONException {
        String status = session.getString("status");
        return status.equals("awaiting_completion") || status.equals("awaiting_receipt");
    }

    private static void expireIfDue(JSONObject session, long now) throws JSONException {
        if (isOpen(session) && now > session.getLong("expires_at")) {
            session.put("status", "expired").put("settled_at", now);
        }
    }

    /**
     * A "rewarded" event verifies the reward session named in the options of its request's "shown"
     * event, and settles it when the app has already completed it.
     */
    private static void verifyRewards(StubState state, String user, List<JSONObject> events, long now) throws JSONException {
        for (JSONObject event : events) {
            if (!event.optString("kind").equals("rewarded")) continue;
            for (JSONObject shown : state.adEvents) {
                JSONObject raw = shown.optJSONObject("raw");
                JSONObject options = raw == null ? null : raw.optJSONObject("options");
                if (options == null || !shown.optString("kind").equals("shown")
                        || !shown.optString("request_id").equals(event.optString("request_id"))) {
                    continue;
                }
                JSONObject session = state.rewardSessions.get(options.optString("reward_session_id"));
                if (session == null || !session.getString("owner").equals(user)) continue;
                expireIfDue(session, now);
                if (!isOpen(session)) continue;
                session.put("verified", true);
                if (session.optBoolean("ready")) settle(state, session, now);
            }
        }
    }

    /** The reward status the app parses (AdRewardStatus); the event id is the session id. */
    private static JSONObject status(StubState state, JSONObject session) throws JSONException {
        String status = session.getString("status");
        return new JSONObject()
                .put("event_id", session.getString("id"))
                .put("session_id", session.getString("id"))
                .put("status", status)
                .put("verified", session.optBoolean("verified"))
                .put("processed", !isOpen(session))
                .put("wallet_amount", session.getInt("wallet_amount"))
                .put("balance", state.balance(session.getString("owner")))
                .put("transaction_id", session.has("transaction_id") ? session.getString("transaction_id") : JSONObject.NULL)
                .put("expires_at", Instant.ofEpochMilli(session.getLong("expires_at")).toString());
    }

    // --- The reward box ---

    /** Today's reward box sessions of [user], oldest first. */
    private static List<JSONObject> boxSessionsOn(StubState state, String user, String day) throws JSONException {
        String slotCode = state.seed.getJSONObject("reward_box").getString("slot_code");
        List<JSONObject> sessions = new ArrayList<>();
        for (JSONObject session : state.rewardSessions.values()) {
            if (session.getString("owner").equals(user) && session.getString("slot_code").equals(slotCode)
                    && businessDay(session.getLong("created_at")).equals(day)) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    private static int creditedToday(StubState state, String user, String day) throws JSONException {
        int count = 0;
        for (JSONObject session : boxSessionsOn(state, user, day)) {
            if (session.getString("status").equals("credited")) count++;
        }
        return count;
    }

    /** The reward box state the app parses (RewardBoxState). */
    static JSONObject rewardBox(StubState state, String user, long now) throws JSONException {
        JSONObject config = state.seed.getJSONObject("ads_config");
        JSONObject rules = state.seed.getJSONObject("reward_box");
        String day = businessDay(now);
        int credited = 0;
        int settled = 0;
        int income = 0;
        long lastCredit = 0;
        List<JSONObject> sessions = boxSessionsOn(state, user, day);
        for (JSONObject session : sessions) {
            expireIfDue(session, now);
            String status = session.getString("status");
            if (!isOpen(session)) settled++;
            if (status.equals("credited")) {
                credited++;
                income += session.getInt("wallet_amount");
                lastCredit = Math.max(lastCredit, session.getLong("settled_at"));
            }
        }
        int limit = rules.getInt("daily_limit");
        long coolingUntil = lastCredit == 0 ? 0 : lastCredit + rules.getInt("cooldown_sec") * 1000L;
        boolean visible = !config.optBoolean("ads_disabled") && findSlot(state, rules.getString("slot_code"), null, "reward") != null;
        JSONObject strategy = config.getJSONObject("strategy");
        String reason = "";
        String message = "看完视频开盲盒，奖励以核验到账为准";
        if (isNewUser(state, user, strategy, now)) {
            reason = "new_user";
            message = "新用户保护期内暂不开放盲盒";
        } else if (limit > 0 && credited >= limit) {
            reason = "daily_limit";
            message = "今天的盲盒已领完，明天再来";
        } else if (coolingUntil > now) {
            reason = "cooling";
            message = "盲盒冷却中，稍后再来";
        }
        long resetAt = LocalDate.parse(day).plusDays(1).atStartOfDay().toInstant(BEIJING).toEpochMilli();
        return new JSONObject()
                .put("visible", visible)
                .put("fab_enabled", strategy.optBoolean("reward_fab_enabled", true))
                .put("playable", visible && reason.isEmpty())
                .put("reason", reason)
                .put("message", message)
                .put("server_now", iso(now))
                .put("business_day", day)
                .put("today_count", credited)
                .put("device_today_count", settled)
                .put("daily_limit", limit)
                .put("opened_count", sessions.size())
                .put("slot_code", rules.getString("slot_code"))
                .put("next_available_at", coolingUntil > now ? iso(coolingUntil) : JSONObject.NULL)
                .put("reset_at", iso(resetAt))
                .put("today_income", income);
    }

    /** Within the strategy's new-user days, when reward ads are among the types it blocks for them. */
    private static boolean isNewUser(StubState state, String user, JSONObject strategy, long now) throws JSONException {
        int days = strategy.optInt("new_user_days");
        JSONArray blocked = strategy.optJSONArray("new_user_block_types");
        JSONObject profile = state.users.get(user);
        if (days <= 0 || blocked == null || profile == null || profile.optString("created_at").isEmpty()) return false;
        boolean rewardBlocked = false;
        for (int i = 0; i < blocked.length(); i++) rewardBlocked |= blocked.getString(i).equals("reward");
        long created = OffsetDateTime.parse(profile.getString("created_at")).toInstant().toEpochMilli();
        return rewardBlocked && now - created < days * 86_400_000L;
    }

    /** Today's reward box plays, newest first, at most ?count (default 20). */
    private static JSONObject watchHistory(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        long now = System.currentTimeMillis();
        int count = Math.max(1, Math.min(100, call.intQuery("count", 20)));
        List<JSONObject> sessions = boxSessionsOn(state, user, businessDay(now));
        JSONArray items = new JSONArray();
        for (int i = sessions.size() - 1; i >= 0 && items.length() < count; i--) {
            JSONObject session = sessions.get(i);
            expireIfDue(session, now);
            String status = session.getString("status");
            items.put(new JSONObject()
                    .put("id", session.getString("id"))
                    .put("started_at", iso(session.getLong("created_at")))
                    .put("completed", session.optBoolean("ready"))
                    .put("status", isOpen(session) ? "pending" : status)
                    .put("wallet_amount", session.getInt("wallet_amount"))
                    .put("transaction_id", session.has("transaction_id") ? session.getString("transaction_id") : JSONObject.NULL)
                    .put("legacy", false));
        }
        return new JSONObject().put("items", items).put("total", sessions.size());
    }

    // --- Ad events ---

    private static void requireOwner(StubServer.Call call) {
        if (!call.user().equals(call.body.optString("owner_user_id"))) {
            throw new StubServer.Failure(40900, "上报账号与登录账号不一致", 409);
        }
    }

    /** Stores each uploaded event once, by its event id. */
    private static JSONObject executionEvents(StubState state, StubServer.Call call) throws JSONException {
        requireOwner(call);
        JSONArray events = call.body.optJSONArray("events");
        if (events == null) throw new StubServer.Failure(40001, "缺少事件列表", 400);
        int duplicates = 0;
        List<JSONObject> accepted = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            boolean seen = false;
            for (JSONObject stored : state.adEvents) {
                seen |= stored.optString("event_id").equals(event.optString("event_id"));
            }
            if (seen) {
                duplicates++;
            } else {
                JSONObject stored = new JSONObject(event.toString()).put("owner_user_id", call.user());
                state.adEvents.add(stored);
                accepted.add(stored);
            }
        }
        verifyRewards(state, call.user(), accepted, System.currentTimeMillis());
        return new JSONObject().put("accepted", accepted.size()).put("duplicates", duplicates);
    }

    /** Records an impression or a reward acknowledgement once per event id, for a configured slot. */
    private static JSONObject receipt(StubState state, StubServer.Call call, String kind) throws JSONException {
        requireOwner(call);
        String eventId = call.body.optString("event_id");
        if (eventId.isEmpty()) throw new StubServer.Failure(40001, "缺少事件编号", 400);
        if (findSlot(state, call.body.optString("slot_code"), null, null) == null) {
            throw new StubServer.Failure(40400, "广告位不存在", 404);
        }
        String key = kind + ":" + eventId;
        boolean duplicate = state.adReceipts.containsKey(key);
        if (!duplicate) {
            state.adReceipts.put(key, new JSONObject(call.body.toString()).put("kind", kind).put("received_at", iso(System.currentTimeMillis())));
        }
        return new JSONObject().put("event_id", eventId).put("recorded", true).put("duplicate", duplicate);
    }

    /** Blocks material whose title or description holds a word of the seed's blocked list. */
    private static JSONObject contentCheck(StubState state, StubServer.Call call) throws JSONException {
        call.user();
        JSONObject content = call.body.optJSONObject("content");
        String text = content == null ? "" : content.optString("title") + " " + content.optString("description");
        JSONArray words = state.seed.getJSONArray("ad_content_blocked_words");
        String hit = null;
        for (int i = 0; i < words.length() && hit == null; i++) {
            if (text.contains(words.getString(i))) hit = words.getString(i);
        }
        JSONObject reply = new JSONObject()
                .put("request_id", call.body.optString("request_id"))
                .put("coverage", call.body.optString("coverage", "before_show"));
        if (hit == null) return reply.put("action", "allow").put("risk_status", "pass");
        return reply.put("action", "block").put("risk_status", "blocked").put("reason", "素材含违规内容：" + hit);
    }

    // --- Time ---

    static String businessDay(long millis) {
        return Instant.ofEpochMilli(millis).atOffset(BEIJING).toLocalDate().toString();
    }

    static String iso(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), BEIJING).withNano(0).toString();
    }
}
