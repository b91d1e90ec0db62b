/*
 * Invitations and sharing: share links, the user's invite summary, the invitees page, and the
 * registration reward. (Binding a code is AuthRoutes' POST /app/invite/bind.)
 *
 * A signed-in account gets an 8-digit invite code the first time one is asked for (seed accounts
 * bring theirs). An invitee is a user whose referrer (state.referrers) names the inviter. Each
 * invitee's stages follow the invitee's own credits (all but INVITE_REWARD): a stage whose
 * threshold is reached unlocks, and its amount is credited to the inviter once (INVITE_REWARD);
 * the inviter's milestones follow the number of invitees the same way. The registration reward of
 * a signed-in account is pending for 24 hours after its registration until claimed, and claiming
 * credits it once (REGISTER_REWARD).
 */
package stub;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InviteRoutes {
    /** The invitee stages when an invite code names none: {stage_no, condition, threshold, amount}. */
    private static final Object[][] STAGES = {{1, "EARNING_TOTAL", 100, 50}, {2, "EARNING_TOTAL", 1000, 200}};
    /** The inviter's milestones: {stage_no, invitees needed, amount}. */
    private static final int[][] MILESTONES = {{1, 1, 30}, {2, 3, 100}, {3, 10, 500}};
    static final int NEW_USER_REWARD = 100;
    static final int REGISTRATION_REWARD = 188;

    private InviteRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("POST", "/app/share/link", call -> shareLink(server, call));
        server.route("GET", "/app/invite/me", call -> inviteMe(server, call));
        server.route("GET", "/app/invite/invitees", call -> {
            String userId = call.user();
            List<JSONObject> all = invitees(state, userId);
            Map<String, Integer> days = new TreeMap<>();
            for (JSONObject i : all) days.merge(i.getString("joined_day"), 1, Integer::sum);
            return StubServer.page(all, call, new JSONArray()).put("daily_counts", new JSONObject(days));
        });
        server.route("GET", "/app/registration-reward", call -> registrationReward(state, call.user()));
        server.route("POST", "/app/registration-reward/claim", call -> {
            String userId = call.user();
            JSONObject reward = registrationReward(state, userId);
            if (reward.getString("status").equals("UNAVAILABLE")) throw new StubServer.Failure(30004, "注册奖励不可领取");
            if (reward.getString("status").equals("PENDING")) {
                JSONObject tx = state.credit(userId, REGISTRATION_REWARD, "REGISTER_REWARD", "注册奖励", AppRoutes.now());
                state.registrationClaims.put(userId, tx.getString("id"));
            }
            return registrationReward(state, userId);
        });
    }

    /** The user's invite code, made the first time for an account that has none; null for a guest. */
    static String code(StubState state, String userId) throws JSONException {
        JSONObject user = state.users.get(userId);
        if (user == null || user.optBoolean("is_guest", true)) return null;
        String code = user.optString("invite_code", "");
        if (code.isEmpty()) {
            do {
                code = String.valueOf(10000000 + (int) (Math.random() * 90000000));
            } while (state.inviteCodes.containsKey(code));
            user.put("invite_code", code);
        }
        if (!state.inviteCodes.containsKey(code)) {
            state.inviteCodes.put(code, new JSONObject().put("code", code).put("inviter_id", userId)
                    .put("inviter_nickname", user.optString("nickname")).put("new_user_reward_amount", NEW_USER_REWARD)
                    .put("requires_login", false));
        }
        return code;
    }

    /** The stages an invite code gives its invitees, without progress. */
    static JSONArray stagesOf(JSONObject invite) throws JSONException {
        JSONArray given = invite == null ? null : invite.optJSONArray("stages");
        if (given != null) return new JSONArray(given.toString());
        JSONArray stages = new JSONArray();
        for (Object[] s : STAGES) {
            stages.put(new JSONObject().put("stage_no", s[0]).put("condition_type", s[1]).put("threshold", s[2]).put("amount", s[3]));
        }
        return stages;
    }

    /** /app/me's invite fields of the user. */
    static void putProfile(StubState state, String userId, JSONObject user) throws JSONException {
        user.put("invite_code", code(state, userId) == null ? JSONObject.NULL : code(state, userId));
        // Open for a registered account until an inviter is bound or its week after the registration is over.
        String expires = expiry(user.optString("created_at", AppRoutes.now()));
        boolean open = !user.optBoolean("is_guest", true) && !state.referrers.containsKey(userId)
                && OffsetDateTime.parse(expires).isAfter(OffsetDateTime.now());
        user.put("new_user_reward", !open ? JSONObject.NULL : new JSONObject()
                .put("amount", NEW_USER_REWARD)
                .put("expires_at", expires));
        user.put("registration_reward", registrationReward(state, userId));
    }

    private static String expiry(String createdAt) {
        return OffsetDateTime.parse(createdAt).plusDays(7).toString();
    }

    private static JSONObject registrationReward(StubState state, String userId) throws JSONException {
        JSONObject user = state.users.get(userId);
        String tx = state.registrationClaims.get(userId);
        boolean guest = user == null || user.optBoolean("is_guest", true);
        // Open for 24 hours after the registration, as the reward's sheet says.
        OffsetDateTime expires = guest ? null : OffsetDateTime.parse(user.optString("created_at", AppRoutes.now())).plusHours(24);
        boolean open = !guest && expires.isAfter(OffsetDateTime.now());
        return new JSONObject()
                .put("status", tx != null ? "CLAIMED" : open ? "PENDING" : "UNAVAILABLE")
                .put("amount", !open && tx == null ? 0 : REGISTRATION_REWARD)
                .put("transaction_id", tx == null ? JSONObject.NULL : tx)
                .put("expires_at", guest ? JSONObject.NULL : expires.toString());
    }

    private static JSONObject shareLink(StubServer server, StubServer.Call call) throws JSONException {
        String kind = call.body.optString("kind");
        String id = call.body.optString("id");
        if (kind.equals("invite")) {
            String code = code(server.state, call.user());
            if (code == null) throw new StubServer.Failure(20011, "请先登录后邀请好友");
            return new JSONObject()
                    .put("title", "邀请你一起赚金币")
                    .put("url", server.baseUrl() + "/share/invite?invite_code=" + code)
                    .put("description", "填写我的邀请码 " + code + "，领取新人奖励");
        }
        if (kind.equals("product")) {
            JSONObject product = ShopRoutes.product(server.state, id);
            return new JSONObject()
                    .put("title", product.optString("title", product.optString("name")))
                    .put("url", server.baseUrl() + "/share/product?id=" + id)
                    .put("description", "在商城用金币兑换");
        }
        throw new StubServer.Failure(40001, "不支持的分享类型");
    }

    private static JSONObject inviteMe(StubServer server, StubServer.Call call) throws JSONException {
        StubState state = server.state;
        String userId = call.user();
        String code = code(state, userId);
        List<JSONObject> invitees = invitees(state, userId);
        int unlocked = 0;
        int locked = 0;
        for (JSONObject i : invitees) {
            unlocked += i.getInt("unlocked_amount");
            locked += i.getInt("locked_amount");
        }
        JSONArray milestones = new JSONArray();
        for (int[] m : MILESTONES) {
            boolean reached = invitees.size() >= m[1];
            String key = userId + "/milestone/" + m[0];
            if (reached && state.inviteUnlocks.add(key)) state.credit(userId, m[2], "INVITE_REWARD", "邀请里程碑", AppRoutes.now());
            if (reached) unlocked += m[2];
            milestones.put(new JSONObject().put("stage_no", m[0]).put("threshold", m[1]).put("amount", m[2])
                    .put("reached", reached).put("reached_at", JSONObject.NULL).put("progress", Math.min(invitees.size(), m[1])));
        }
        JSONObject referrer = state.referrers.get(userId);
        JSONArray preview = new JSONArray();
        for (int i = 0; i < Math.min(invitees.size(), Math.max(0, call.intQuery("preview_size", 20))); i++) preview.put(invitees.get(i));
        return new JSONObject()
                .put("code", code == null ? JSONObject.NULL : code)
                .put("share_url", code == null ? JSONObject.NULL : server.baseUrl() + "/share/invite?invite_code=" + code)
                .put("bound", referrer != null)
                .put("applied_at", referrer == null ? JSONObject.NULL : referrer.get("bound_at"))
                .put("invitee_count", invitees.size())
                .put("reward_total", unlocked + locked)
                .put("unlocked", unlocked)
                .put("locked", locked)
                .put("stages", referrer == null ? stagesOf(null) : stages(state, userId, referrer))
                .put("milestones", milestones)
                .put("invitees", preview);
    }

    /** The inviter's invitees, newest first, with their stages settled. */
    private static List<JSONObject> invitees(StubState state, String inviterId) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : state.referrers.entrySet()) {
            if (!inviterId.equals(e.getValue().optString("inviter_id"))) continue;
            String id = e.getKey();
            JSONObject user = state.users.get(id);
            JSONArray stages = stages(state, id, e.getValue());
            int unlocked = 0;
            int locked = 0;
            for (int i = 0; i < stages.length(); i++) {
                JSONObject s = stages.getJSONObject(i);
                if (s.getString("status").equals("UNLOCKED")) unlocked += s.getInt("amount"); else locked += s.getInt("amount");
            }
            String boundAt = e.getValue().getString("bound_at");
            String lastActive = boundAt;
            for (JSONObject tx : state.ledger) if (id.equals(tx.optString("user_id"))) lastActive = tx.getString("created_at");
            all.add(0, new JSONObject()
                    .put("user_id", id)
                    .put("nickname", user == null ? "" : user.optString("nickname"))
                    .put("avatar_url", user == null ? "" : user.optString("avatar_url"))
                    .put("is_guest", user == null || user.optBoolean("is_guest", true))
                    .put("joined_at", boundAt)
                    .put("joined_day", boundAt.substring(0, 10))
                    .put("last_active_at", lastActive)
                    .put("earned", earned(state, id))
                    .put("unlocked_amount", unlocked)
                    .put("locked_amount", locked)
                    .put("stages", stages));
        }
        return all;
    }

    /** The invitee's stages with progress; a stage reached the first time credits the inviter. */
    private static JSONArray stages(StubState state, String inviteeId, JSONObject referrer) throws JSONException {
        JSONArray stages = stagesOf(state.inviteCodes.get(referrer.optString("code")));
        int earned = earned(state, inviteeId);
        for (int i = 0; i < stages.length(); i++) {
            JSONObject s = stages.getJSONObject(i);
            boolean reached = earned >= s.getInt("threshold");
            String key = inviteeId + "/stage/" + s.getInt("stage_no");
            if (reached && state.inviteUnlocks.add(key)) {
                state.credit(referrer.getString("inviter_id"), s.getInt("amount"), "INVITE_REWARD", "好友达成第" + s.getInt("stage_no") + "档", AppRoutes.now());
            }
            s.put("progress", Math.min(earned, s.getInt("threshold"))).put("status", reached ? "UNLOCKED" : "LOCKED");
        }
        return stages;
    }

    /** What the user has earned: all credits but invite rewards. */
    private static int earned(StubState state, String userId) throws JSONException {
        int sum = 0;
        for (JSONObject tx : state.ledger) {
            if (userId.equals(tx.optString("user_id")) && "CREDIT".equals(tx.optString("type")) && !tx.optString("reason").equals("INVITE_REWARD")) {
                sum += tx.getInt("amount");
            }
        }
        return sum;
    }
}
