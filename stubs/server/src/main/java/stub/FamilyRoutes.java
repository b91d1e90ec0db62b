/*
 * The family plan: a user creates a family (and leads it) or joins one by its 8-digit number up to
 * the maximum size; a member leaves, the leader dissolves it; members' income shares go into the
 * family balance (contribute, a helper for tests and the start), which only the leader extracts
 * into the own wallet, once per Idempotency-Key. Code 80000 answers a user without a family.
 */
package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilyRoutes {
    static final int FORM_SIZE = 3;
    static final int MAX_SIZE = 5;
    static final int INCOME_RATIO_BP = 1000;

    private FamilyRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/family/me", call -> me(state, call.user(), true));
        server.route("GET", "/app/family/peek", call -> {
            call.user();
            String no = call.query.getOrDefault("family_no", "");
            JSONObject family = state.families.get(no);
            String reason = family == null ? "not_found" : "DISSOLVED".equals(family.getString("status")) ? "dissolved"
                    : activeMembers(state, no).size() >= MAX_SIZE ? "full" : membership(state, call.user()) != null ? "in_family" : null;
            return new JSONObject().put("found", family != null).put("can_join", reason == null)
                    .put("reason", reason == null ? JSONObject.NULL : reason)
                    .put("family", family == null ? JSONObject.NULL : family(state, family));
        });
        server.route("POST", "/app/family/create", call -> {
            String user = call.user();
            if (membership(state, user) != null) throw new StubServer.Failure(80003, "你已在一个家庭中");
            String name = call.body.optString("name").trim();
            if (name.length() < 2) throw new StubServer.Failure(40000, "家庭名称至少 2 个字");
            create(state, user, name);
            return me(state, user, false);
        });
        server.route("POST", "/app/family/join", call -> {
            String user = call.user();
            if (membership(state, user) != null) throw new StubServer.Failure(80003, "你已在一个家庭中");
            String no = call.body.optString("family_no");
            JSONObject family = state.families.get(no);
            if (family == null) throw new StubServer.Failure(80004, "没找到这个家庭，检查一下编号");
            if ("DISSOLVED".equals(family.getString("status"))) throw new StubServer.Failure(80005, "该家庭已解散，不能再加入");
            if (activeMembers(state, no).size() >= MAX_SIZE) throw new StubServer.Failure(80006, "该家庭已满员，换个家庭试试");
            addMember(state, no, user, "MEMBER");
            return me(state, user, false);
        });
        server.route("POST", "/app/family/leave", call -> {
            String user = call.user();
            JSONObject member = requireMember(state, user);
            if ("LEADER".equals(member.getString("role"))) throw new StubServer.Failure(80007, "家主不能退出，可解散家庭");
            member.put("left", true);
            return me(state, user, false);
        });
        server.route("POST", "/app/family/dissolve", call -> {
            String user = call.user();
            String key = idempotencyKey(call);
            JSONObject done = state.familyRequests.get(key);
            if (done != null) return done;
            JSONObject member = requireLeader(state, user);
            String no = member.getString("family_no");
            if (!no.equals(call.body.optString("family_no"))) throw new StubServer.Failure(40000, "家庭编号不符");
            state.families.get(no).put("status", "DISSOLVED");
            for (JSONObject m : activeMembers(state, no)) m.put("left", true);
            JSONObject reply = new JSONObject().put("status", "dissolved");
            state.familyRequests.put(key, reply);
            return reply;
        });
        server.route("POST", "/app/family/extract", call -> {
            String user = call.user();
            String key = idempotencyKey(call);
            JSONObject done = state.familyRequests.get(key);
            if (done != null) return done;
            JSONObject member = requireLeader(state, user);
            JSONObject family = state.families.get(member.getString("family_no"));
            int balance = family.getInt("balance");
            int amount = call.body.optInt("amount", 0);
            if (amount <= 0 || amount > balance && balance > 0) throw new StubServer.Failure(40000, "提取金额超出家庭余额");
            JSONObject reply = new JSONObject().put("status", balance == 0 ? "skipped" : "extracted").put("amount", balance == 0 ? 0 : amount);
            if (balance > 0) {
                family.put("balance", balance - amount);
                fund(state, family, "EXTRACT", "家主提取", -amount, nickname(state, user));
                state.credit(user, amount, "FAMILY_EXTRACT_IN", "家庭提取", AppRoutes.now());
            }
            state.familyRequests.put(key, reply);
            return reply;
        });
        server.route("GET", "/app/family/members", call -> {
            String user = call.user();
            String no = requireMember(state, user).getString("family_no");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : state.familyMembers) if (m.getString("family_no").equals(no)) rows.add(row(state, m, user));
            return StubServer.page(rows, call, null);
        });
        server.route("GET", "/app/family/members/{id}", call -> {
            String user = call.user();
            JSONObject mine = requireMember(state, user);
            JSONObject member = null;
            for (JSONObject m : state.familyMembers) {
                if (m.getString("member_id").equals(call.path.get("id")) && m.getString("family_no").equals(mine.getString("family_no"))) member = m;
            }
            if (member == null) throw new StubServer.Failure(80008, "成员不存在", 404);
            boolean visible = member == mine || "LEADER".equals(mine.getString("role"));
            List<JSONObject> records = new ArrayList<>();
            for (int i = state.familyContributions.size() - 1; visible && i >= 0; i--) {
                JSONObject c = state.familyContributions.get(i);
                if (c.getString("member_id").equals(member.getString("member_id"))) records.add(c);
            }
            return new JSONObject().put("member", row(state, member, user)).put("records_visible", visible)
                    .put("history_complete", true).put("records", StubServer.page(records, call, null));
        });
        server.route("GET", "/app/family/funds", call -> {
            String no = requireMember(state, call.user()).getString("family_no");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = state.familyFunds.size() - 1; i >= 0; i--) {
                if (state.familyFunds.get(i).getString("family_no").equals(no)) rows.add(state.familyFunds.get(i));
            }
            return StubServer.page(rows, call, null);
        });
    }

    /** A new family led by [userId]; returns its number. */
    public static String create(StubState state, String userId, String name) throws JSONException {
        String no;
        do {
            no = String.valueOf(10000000 + (int) (Math.random() * 90000000));
        } while (state.families.containsKey(no));
        state.families.put(no, new JSONObject().put("family_no", no).put("name", name).put("status", "ACTIVE")
                .put("balance", 0).put("created_at", AppRoutes.now()));
        addMember(state, no, userId, "LEADER");
        return no;
    }

    /** Adds [userId] to the family [no] as a member, as a join does. */
    public static void join(StubState state, String no, String userId) throws JSONException {
        addMember(state, no, userId, "MEMBER");
    }

    /** A member's income share of [amount] goes from the wallet into the family balance, as the backend's income split does. */
    public static void contribute(StubState state, String userId, int amount) throws JSONException {
        JSONObject member = requireMember(state, userId);
        JSONObject family = state.families.get(member.getString("family_no"));
        family.put("balance", family.getInt("balance") + amount);
        member.put("contributed_total", member.getInt("contributed_total") + amount);
        state.familyContributions.add(new JSONObject().put("id", "fc" + StubServer.newId())
                .put("member_id", member.getString("member_id")).put("amount", amount).put("created_at", AppRoutes.now()));
        fund(state, family, "CONTRIBUTION", "成员贡献", amount, nickname(state, userId));
        state.credit(userId, -amount, "FAMILY_TRANSFER_OUT", "收入划入家庭", AppRoutes.now());
    }

    /** The user's current membership (not left, family not dissolved), or null. */
    public static JSONObject membership(StubState state, String userId) throws JSONException {
        for (JSONObject m : state.familyMembers) if (m.getString("user_id").equals(userId) && !m.getBoolean("left")) return m;
        return null;
    }

    private static JSONObject requireMember(StubState state, String userId) throws JSONException {
        JSONObject m = membership(state, userId);
        if (m == null) throw new StubServer.Failure(80000, "你还没有加入家庭");
        return m;
    }

    private static JSONObject requireLeader(StubState state, String userId) throws JSONException {
        JSONObject m = requireMember(state, userId);
        if (!"LEADER".equals(m.getString("role"))) throw new StubServer.Failure(80009, "仅家主可操作", 403);
        return m;
    }

    private static String idempotencyKey(StubServer.Call call) {
        String key = call.headers.get("idempotency-key");
        if (key == null || key.isEmpty()) throw new StubServer.Failure(40000, "缺少 Idempotency-Key");
        return key;
    }

    private static List<JSONObject> activeMembers(StubState state, String no) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : state.familyMembers) if (m.getString("family_no").equals(no) && !m.getBoolean("left")) out.add(m);
        return out;
    }

    private static void addMember(StubState state, String no, String userId, String role) throws JSONException {
        state.familyMembers.add(new JSONObject().put("member_id", "fm" + StubServer.newId()).put("family_no", no)
                .put("user_id", userId).put("role", role).put("contributed_total", 0).put("joined_at", AppRoutes.now()).put("left", false));
    }

    private static void fund(StubState state, JSONObject family, String kind, String label, int amount, String nickname) throws JSONException {
        state.familyFunds.add(new JSONObject().put("id", "ff" + StubServer.newId()).put("family_no", family.getString("family_no"))
                .put("kind", kind).put("kind_label", label).put("amount", amount).put("balance_after", family.getInt("balance"))
                .put("nickname", nickname).put("remark", "").put("created_at", AppRoutes.now()));
    }

    private static String nickname(StubState state, String userId) {
        JSONObject user = state.users.get(userId);
        return user == null ? "" : user.optString("nickname");
    }

    private static JSONObject family(StubState state, JSONObject family) throws JSONException {
        int count = activeMembers(state, family.getString("family_no")).size();
        boolean dissolved = "DISSOLVED".equals(family.getString("status"));
        return new JSONObject().put("family_no", family.getString("family_no")).put("name", family.getString("name"))
                .put("status", family.getString("status")).put("status_label", dissolved ? "已解散" : count >= FORM_SIZE ? "已成团" : "组建中")
                .put("member_count", count).put("form_size", FORM_SIZE).put("max_size", MAX_SIZE)
                .put("formed", count >= FORM_SIZE).put("formed_at", JSONObject.NULL);
    }

    private static JSONObject row(StubState state, JSONObject m, String caller) throws JSONException {
        boolean leader = "LEADER".equals(m.getString("role"));
        return new JSONObject().put("member_id", m.getString("member_id")).put("user_id", m.getString("user_id"))
                .put("nickname", nickname(state, m.getString("user_id"))).put("avatar_url", "")
                .put("role", m.getString("role")).put("role_label", leader ? "家主" : "成员")
                .put("contributed_total", m.getInt("contributed_total")).put("joined_at", m.getString("joined_at"))
                .put("left", m.getBoolean("left")).put("is_me", m.getString("user_id").equals(caller));
    }

    /** The /me shape; a user without a family gets 80000 on /me itself and state "none" after leaving. */
    private static JSONObject me(StubState state, String userId, boolean strict) throws JSONException {
        JSONObject m = membership(state, userId);
        if (m == null && strict) throw new StubServer.Failure(80000, "你还没有加入家庭");
        JSONObject config = new JSONObject().put("form_size", FORM_SIZE).put("max_size", MAX_SIZE).put("income_ratio_bp", INCOME_RATIO_BP);
        JSONObject reply = new JSONObject().put("enabled", true).put("config", config);
        if (m == null) return reply.put("state", "none").put("family", JSONObject.NULL).put("my", JSONObject.NULL).put("balance", JSONObject.NULL);
        boolean leader = "LEADER".equals(m.getString("role"));
        JSONObject family = state.families.get(m.getString("family_no"));
        return reply.put("state", leader ? "leader" : "member").put("family", family(state, family))
                .put("my", new JSONObject().put("role", m.getString("role")).put("role_label", leader ? "家主" : "成员")
                        .put("contributed_total", m.getInt("contributed_total")).put("joined_at", m.getString("joined_at")))
                .put("balance", family.getInt("balance"));
    }
}
