/*
 * The channel's endpoints (/app/channel): an agent's channel of members hung under leader nodes
 * (the agent has a node of its own, its direct members hang there), loaded from seed.json
 * "channel". The caller's profile and sums, the leader tree, members by leader, search or direct,
 * the caller's commissions by month, day or record, and an agent promoting a member to leader or
 * setting a leader's rates, neither above its own. A caller who is no channel member gets 403.
 * A member's profile (GET /app/me) carries its channel identity.
 */
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelRoutes {
    private static final String[] RATES = {"ad_rate_bp", "task_rate_bp", "marketing_rate_bp"};

    private ChannelRoutes() {
    }

    /** A channel member's identity on its profile (GET /app/me), which the mine tab's 渠道管理 entry reads. */
    static void putProfile(StubState state, String userId, JSONObject user) throws JSONException {
        JSONObject m = state.channelMembers.get(userId);
        if (m != null) user.put("channel_identity", new JSONObject().put("role", m.getString("role")).put("agent_id", m.getString("agent_id")).put("leader_id", m.getString("leader_id")).put("active", true));
    }

    static void register(StubServer server) {
        StubState state = server.state;
        JSONObject seed = state.seed.optJSONObject("channel");
        if (seed != null) try {
            JSONArray members = seed.optJSONArray("members"), leaders = seed.optJSONArray("leaders"), commissions = seed.optJSONArray("commissions");
            for (int i = 0; i < members.length(); i++) state.channelMembers.put(members.getJSONObject(i).getString("user_id"), members.getJSONObject(i));
            for (int i = 0; i < leaders.length(); i++) state.channelLeaders.put(leaders.getJSONObject(i).getString("id"), leaders.getJSONObject(i));
            for (int i = 0; i < commissions.length(); i++) state.channelCommissions.add(commissions.getJSONObject(i));
        } catch (JSONException e) {
            throw new IllegalStateException("stub/seed.json channel", e);
        }
        server.route("GET", "/app/channel/me", call -> {
            JSONObject me = member(state, call);
            JSONObject node = ownNode(state, me);
            List<JSONObject> team = team(state, me);
            long pending = 0, paid = 0;
            for (JSONObject c : state.channelCommissions) {
                if (!c.getString("user_id").equals(me.getString("user_id"))) continue;
                if ("PAID".equals(c.getString("status"))) paid += c.getLong("amount");
                else if ("PENDING".equals(c.getString("status"))) pending += c.getLong("amount");
            }
            int leaders = 0;
            for (JSONObject m : team) if ("LEADER".equals(m.getString("role"))) leaders++;
            return new JSONObject().put("role", me.getString("role")).put("name", me.getString("nickname") + ("AGENT".equals(me.getString("role")) ? "渠道" : ""))
                    .put("member_count", direct(state, node).size()).put("rates", node == null ? new JSONObject() : node.getJSONObject("rates"))
                    .put("pending_amount", pending).put("paid_amount", paid).put("user_id", me.getString("user_id")).put("user_no", me.optString("user_no"))
                    .put("nickname", me.getString("nickname")).put("leader_id", node == null ? JSONObject.NULL : node.getString("id"))
                    .put("descendant_count", team.size()).put("leader_count", leaders);
        });
        server.route("GET", "/app/channel/tree", call -> {
            JSONObject me = member(state, call);
            JSONArray leaders = new JSONArray();
            for (JSONObject node : state.channelLeaders.values()) {
                JSONObject owner = state.channelMembers.get(node.getString("user_id"));
                boolean mine = node.getString("user_id").equals(me.getString("user_id"));
                if (owner != null && (mine || "AGENT".equals(me.getString("role")) && owner.getString("agent_id").equals(me.getString("user_id")))) leaders.put(leader(state, node, owner));
            }
            return new JSONArray().put(new JSONObject().put("leaders", leaders));
        });
        server.route("GET", "/app/channel/members", call -> {
            JSONObject me = member(state, call);
            String leaderId = call.query.get("leader_id"), q = call.query.getOrDefault("q", "");
            JSONObject node = ownNode(state, me);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject m : team(state, me)) {
                if (leaderId != null && !leaderId.equals(m.getString("leader_id"))) continue;
                if ("true".equals(call.query.get("direct_only")) && (node == null || !node.getString("id").equals(m.getString("leader_id")) || ownNode(state, m) != null)) continue;
                if (!q.isEmpty() && !m.getString("nickname").contains(q) && !m.optString("user_no").contains(q)) continue;
                found.add(memberItem(state, me, m));
            }
            return StubServer.page(found, call, null);
        });
        server.route("GET", "/app/channel/commissions", call -> {
            JSONObject me = member(state, call);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject c : state.channelCommissions) if (c.getString("user_id").equals(me.getString("user_id"))) mine.add(c);
            mine.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            String day = call.query.get("day");
            if (day != null) {
                List<JSONObject> records = new ArrayList<>();
                for (JSONObject c : mine) if (c.getString("created_at").startsWith(day)) records.add(c);
                return StubServer.page(records, call, null);
            }
            // Months ("2025-12") or, within a month, days ("2025-12-20"), newest first.
            String month = call.query.get("month");
            boolean byDay = "day".equals(call.query.get("group_by"));
            TreeMap<String, JSONObject> groups = new TreeMap<>(java.util.Collections.reverseOrder());
            for (JSONObject c : mine) {
                String at = c.getString("created_at");
                if (byDay && month != null && !at.startsWith(month)) continue;
                String key = at.substring(0, byDay ? 10 : 7);
                if (!groups.containsKey(key)) groups.put(key, new JSONObject().put("key", key).put("amount", 0L).put("count", 0));
                JSONObject g = groups.get(key);
                g.put("amount", g.getLong("amount") + c.getLong("amount")).put("count", g.getInt("count") + 1);
            }
            return StubServer.page(new ArrayList<>(groups.values()), call, null);
        });
        server.route("POST", "/app/channel/leaders", call -> {
            JSONObject agent = agent(state, call);
            JSONObject m = state.channelMembers.get(call.body.optString("user_id"));
            if (m == null || !m.getString("agent_id").equals(agent.getString("user_id")) || !"MEMBER".equals(m.getString("role"))) {
                throw new StubServer.Failure(40000, "该会员当前不符合晋升条件");
            }
            JSONObject node = new JSONObject().put("id", "L" + StubServer.newId()).put("user_id", m.getString("user_id")).put("rates", rates(state, agent, call.body));
            state.channelLeaders.put(node.getString("id"), node);
            m.put("role", "LEADER");
            return leader(state, node, m);
        });
        server.route("PUT", "/app/channel/leaders/{id}/rates", call -> {
            JSONObject agent = agent(state, call);
            JSONObject node = state.channelLeaders.get(call.path.get("id"));
            JSONObject owner = node == null ? null : state.channelMembers.get(node.getString("user_id"));
            if (owner == null || owner == agent || !owner.getString("agent_id").equals(agent.getString("user_id"))) throw new StubServer.Failure(40400, "团长不存在", 404);
            node.put("rates", rates(state, agent, call.body));
            return leader(state, node, owner);
        });
    }

    /** The caller's channel record, or 403 for a caller who is no channel member. */
    private static JSONObject member(StubState state, StubServer.Call call) throws JSONException {
        JSONObject me = state.channelMembers.get(call.user());
        if (me == null) throw new StubServer.Failure(403, "仅渠道成员可查看", 403);
        return me;
    }

    private static JSONObject agent(StubState state, StubServer.Call call) throws JSONException {
        JSONObject me = member(state, call);
        if (!"AGENT".equals(me.getString("role"))) throw new StubServer.Failure(403, "仅代理可操作", 403);
        return me;
    }

    /** The caller's own leader node (an agent's or a leader's), or null for a plain member. */
    private static JSONObject ownNode(StubState state, JSONObject me) throws JSONException {
        for (JSONObject node : state.channelLeaders.values()) if (node.getString("user_id").equals(me.getString("user_id"))) return node;
        return null;
    }

    /** The members hung at a node, leaving out those who own a node (the node's own, leaders), whom the tree lists as branches. */
    private static List<JSONObject> direct(StubState state, JSONObject node) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : state.channelMembers.values()) if (node != null && node.getString("id").equals(m.getString("leader_id")) && ownNode(state, m) == null) out.add(m);
        return out;
    }

    /** Who the caller sees: an agent its whole channel, a leader its own node's members, a member nobody. */
    private static List<JSONObject> team(StubState state, JSONObject me) throws JSONException {
        if (!"AGENT".equals(me.getString("role"))) return direct(state, ownNode(state, me));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : state.channelMembers.values()) if (m != me && m.getString("agent_id").equals(me.getString("user_id"))) out.add(m);
        return out;
    }

    private static JSONObject leader(StubState state, JSONObject node, JSONObject owner) throws JSONException {
        int members = direct(state, node).size();
        return new JSONObject().put("id", node.getString("id")).put("user_id", owner.getString("user_id")).put("name", owner.getString("nickname"))
                .put("member_count", members).put("rates", node.getJSONObject("rates")).put("user_no", owner.optString("user_no"))
                .put("direct_member_count", members);
    }

    private static JSONObject memberItem(StubState state, JSONObject me, JSONObject m) throws JSONException {
        long contributed = 0;
        for (JSONObject c : state.channelCommissions) if (c.getString("user_id").equals(me.getString("user_id")) && c.getString("member_user_id").equals(m.getString("user_id"))) contributed += c.getLong("amount");
        JSONObject node = state.channelLeaders.get(m.getString("leader_id"));
        return new JSONObject().put("user_id", m.getString("user_id")).put("user_no", m.optString("user_no")).put("user_nickname", m.getString("nickname"))
                .put("user_phone", m.optString("phone")).put("role", m.getString("role")).put("created_at", m.optString("created_at"))
                .put("today_earned", m.optLong("today_earned")).put("total_earned", m.optLong("total_earned")).put("commission_amount", contributed)
                .put("can_promote", "AGENT".equals(me.getString("role")) && "MEMBER".equals(m.getString("role")))
                .put("leader_id", m.getString("leader_id")).put("leader_user_id", node == null ? "" : node.getString("user_id")).put("user_type", "MEMBER");
    }

    /** The rates of a body, each at most the agent's own; 40000 otherwise. */
    private static JSONObject rates(StubState state, JSONObject agent, JSONObject body) throws JSONException {
        JSONObject limits = ownNode(state, agent).getJSONObject("rates");
        JSONObject rates = new JSONObject();
        for (String key : RATES) {
            int value = body.optInt(key, -1);
            if (value < 0 || value > limits.optInt(key)) throw new StubServer.Failure(40000, "点数不能超过代理上限");
            rates.put(key, value);
        }
        return rates;
    }
}
