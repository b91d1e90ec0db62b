/*
 * The leaderboard's endpoint: the members (non-guest MEMBER accounts in play) ranked by a board's
 * score over a Beijing day, week (Monday to Sunday) or month: income is the credits of the ledger,
 * invites the referrers bound to the member, tasks the member's approved executions (they carry no
 * approval time and all happen while the stub runs). Equal scores share a rank and the next rank
 * skips; zero scores are not ranked; the top RANK_LIMIT ranks are shown with the ties at the
 * boundary. Each first page takes a snapshot that its cursor pages read; an unknown snapshot
 * answers 30001. Guests and other account types are refused with 20003.
 */
package stub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LeaderboardRoutes {
    static final int RANK_LIMIT = 100;
    static final int PAGE_SIZE = 20;
    static final int REFRESH_SECONDS = 60;
    private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);

    private LeaderboardRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/leaderboard", call -> {
            String userId = call.user();
            JSONObject me = state.users.get(userId);
            if (me.optBoolean("is_guest", true) || !"MEMBER".equals(me.optString("user_type"))) {
                throw new StubServer.Failure(20003, "仅普通会员可查看");
            }
            String kind = call.query.getOrDefault("kind", "income");
            String period = call.query.getOrDefault("period", "week");
            JSONObject board;
            if (call.query.containsKey("cursor")) {
                board = state.leaderboardSnapshots.get(call.query.getOrDefault("snapshot", ""));
                if (board == null) throw new StubServer.Failure(30001, "榜单已更新，请刷新");
            } else {
                board = snapshot(state, kind, period);
                state.leaderboardSnapshots.put(board.getString("snapshot"), board);
            }
            JSONArray ranked = board.getJSONArray("ranked");
            int cursor = Math.max(0, call.intQuery("cursor", 0));
            JSONArray items = new JSONArray();
            JSONArray podium = new JSONArray();
            JSONObject mine = null;
            for (int i = 0; i < ranked.length(); i++) {
                JSONObject e = self(ranked.getJSONObject(i), userId);
                if (i >= cursor && i < cursor + PAGE_SIZE) items.put(e);
                // The podium is the first three entries; a tie with the third lies in the rows.
                if (i < 3) podium.put(e);
                if (e.getBoolean("is_self")) mine = e;
            }
            if (mine == null) {
                // Not on the board: the member's own score with no rank (zero, or below the limit).
                long value = score(state, userId, kind, board.getString("starts_at"), board.getString("ends_at"));
                mine = entry(me, value, null).put("is_self", true);
            }
            int next = cursor + PAGE_SIZE;
            return new JSONObject()
                    .put("snapshot", Long.parseLong(board.getString("snapshot")))
                    .put("starts_at", board.getString("starts_at"))
                    .put("ends_at", board.getString("ends_at"))
                    .put("updated_at", board.getString("updated_at"))
                    .put("refresh_seconds", REFRESH_SECONDS)
                    .put("rank_limit", RANK_LIMIT)
                    .put("podium", podium)
                    .put("items", items)
                    .put("mine", mine)
                    .put("next_cursor", next < ranked.length() ? next : JSONObject.NULL)
                    .put("eligibility_version", "1");
        });
    }

    /** Ranks the members now: {snapshot, starts_at, ends_at, updated_at, ranked[]}. */
    private static JSONObject snapshot(StubState state, String kind, String period) throws JSONException {
        LocalDate today = LocalDate.now(BEIJING);
        LocalDate start;
        LocalDate end;
        switch (period) {
            case "day": start = today; end = today.plusDays(1); break;
            case "month": start = today.withDayOfMonth(1); end = start.plusMonths(1); break;
            case "week": start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); end = start.plusDays(7); break;
            default: throw new StubServer.Failure(40001, "不支持的统计周期");
        }
        if (!List.of("income", "invite", "task").contains(kind)) throw new StubServer.Failure(40001, "不支持的榜单");
        String startsAt = start.atStartOfDay().atOffset(BEIJING).toString();
        String endsAt = end.atStartOfDay().atOffset(BEIJING).toString();
        List<JSONObject> scored = new ArrayList<>();
        for (JSONObject user : state.users.values()) {
            if (user.optBoolean("is_guest", true) || !"MEMBER".equals(user.optString("user_type"))) continue;
            long value = score(state, user.getString("id"), kind, startsAt, endsAt);
            if (value > 0) scored.add(entry(user, value, null));
        }
        scored.sort((a, b) -> Long.compare(b.optLong("value"), a.optLong("value")));
        JSONArray ranked = new JSONArray();
        for (int i = 0; i < scored.size(); i++) {
            JSONObject e = scored.get(i);
            // Competition ranking: a tie shares the rank of the first of its score.
            int rank = i > 0 && scored.get(i - 1).getLong("value") == e.getLong("value") ? ranked.getJSONObject(i - 1).getInt("rank") : i + 1;
            if (rank > RANK_LIMIT) break;
            ranked.put(e.put("rank", rank));
        }
        return new JSONObject()
                .put("snapshot", String.valueOf(state.leaderboardSnapshots.size() + 1))
                .put("starts_at", startsAt)
                .put("ends_at", endsAt)
                .put("updated_at", AppRoutes.now())
                .put("ranked", ranked);
    }

    private static long score(StubState state, String userId, String kind, String startsAt, String endsAt) throws JSONException {
        OffsetDateTime from = OffsetDateTime.parse(startsAt);
        OffsetDateTime to = OffsetDateTime.parse(endsAt);
        long value = 0;
        if ("income".equals(kind)) {
            for (JSONObject tx : state.ledger) {
                if (userId.equals(tx.optString("user_id")) && "CREDIT".equals(tx.optString("type")) && within(tx.optString("created_at"), from, to)) value += tx.optInt("amount");
            }
        } else if ("invite".equals(kind)) {
            for (JSONObject r : state.referrers.values()) {
                if (userId.equals(r.optString("inviter_id")) && within(r.optString("bound_at"), from, to)) value++;
            }
        } else {
            for (JSONObject e : state.taskExecutions.values()) {
                if (userId.equals(e.optString("user_id")) && "APPROVED".equals(e.optString("status"))) value++;
            }
        }
        return value;
    }

    private static boolean within(String at, OffsetDateTime from, OffsetDateTime to) {
        try {
            OffsetDateTime t = OffsetDateTime.parse(at);
            return !t.isBefore(from) && t.isBefore(to);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JSONObject entry(JSONObject user, long value, Integer rank) throws JSONException {
        return new JSONObject()
                .put("key", user.getString("id"))
                .put("nickname", user.optString("nickname"))
                .put("avatar_url", user.optString("avatar_url", ""))
                .put("value", value)
                .put("rank", rank == null ? JSONObject.NULL : rank)
                .put("is_self", false);
    }

    /** A copy of a ranked entry marked for the caller. */
    private static JSONObject self(JSONObject e, String userId) throws JSONException {
        return new JSONObject(e.toString()).put("is_self", userId.equals(e.getString("key")));
    }
}
