/*
 * The article page of the reading area: one article (which marks it read for the signed-in user),
 * the next article, likes and the read reward.
 *
 * Articles are the seed's reading.articles. Opening one adds it to the user's read set and hands a
 * read token for the reward; a like counts once per user, and unliking takes it back. The read
 * claim with the article's token credits the seed's reward amount once per article and business
 * day (READ_REWARD), within the daily limit; a second claim answers duplicated and credits nothing.
 * An article that does not exist answers 30000.
 *
 * Register after any route of a fixed path under /app/reading (categories, subscriptions, ...),
 * since /app/reading/{id} matches them too.
 */
package stub;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArticleRoutes {
    private ArticleRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/reading/{id}", call -> detail(state, call));
        server.route("GET", "/app/reading/{id}/next", call -> next(state, call));
        server.route("POST", "/app/reading/{id}/like", call -> like(state, call, true));
        server.route("DELETE", "/app/reading/{id}/like", call -> like(state, call, false));
        server.route("POST", "/app/reading/{id}/read-claim", call -> claim(state, call, System.currentTimeMillis()));
    }

    static JSONArray articles(StubState state) throws JSONException {
        return state.seed.getJSONObject("reading").getJSONArray("articles");
    }

    /** The seed's article of the id, or 30000. */
    static JSONObject article(StubState state, String id) throws JSONException {
        JSONArray all = articles(state);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        throw new StubServer.Failure(30000, "文章不存在或已下架", 404);
    }

    /** The list fields of an article as the user sees it: its like count and whether it was read. */
    static JSONObject item(StubState state, JSONObject article, String user) throws JSONException {
        String id = article.getString("id");
        int likes = article.optInt("like_count");
        for (Set<String> liked : state.readingLikes.values()) if (liked.contains(id)) likes++;
        JSONObject item = new JSONObject(article.toString()).put("like_count", likes)
                .put("is_read", user != null && state.readingReads.getOrDefault(user, Set.of()).contains(id));
        item.remove("body");
        return item;
    }

    private static JSONObject detail(StubState state, StubServer.Call call) throws JSONException {
        JSONObject article = article(state, call.path.get("id"));
        String id = article.getString("id");
        String user = call.userId;
        if (user != null) state.readingReads.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(id);
        JSONObject rules = state.seed.getJSONObject("reading").getJSONObject("read_reward");
        boolean claimed = user != null && claims(state, user).contains(AdRoutes.businessDay(System.currentTimeMillis()) + "/" + id);
        JSONObject reward = new JSONObject()
                .put("enabled", user != null)
                .put("claimed", claimed)
                .put("remain_sec", claimed ? 0 : rules.getInt("min_stay_sec"))
                .put("min_stay_sec", rules.getInt("min_stay_sec"))
                .put("read_token", user == null ? JSONObject.NULL : token(user, id));
        return item(state, article, user)
                .put("body", article.getString("body"))
                .put("liked", user != null && state.readingLikes.getOrDefault(user, Set.of()).contains(id))
                .put("read_reward", reward);
    }

    /** The article after this one in the seed's order (within the category when one is given), or null. */
    private static Object next(StubState state, StubServer.Call call) throws JSONException {
        article(state, call.path.get("id"));
        String category = call.query.get("category_id");
        JSONArray all = articles(state);
        boolean after = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (after && (category == null || category.isEmpty() || category.equals(a.optString("category_id")))) {
                return item(state, a, call.userId);
            }
            if (a.getString("id").equals(call.path.get("id"))) after = true;
        }
        return JSONObject.NULL;
    }

    private static JSONObject like(StubState state, StubServer.Call call, boolean liked) throws JSONException {
        String user = call.user();
        JSONObject article = article(state, call.path.get("id"));
        Set<String> mine = state.readingLikes.computeIfAbsent(user, u -> new LinkedHashSet<>());
        if (liked) mine.add(article.getString("id")); else mine.remove(article.getString("id"));
        return new JSONObject().put("liked", liked).put("like_count", item(state, article, user).getInt("like_count"));
    }

    private static JSONObject claim(StubState state, StubServer.Call call, long now) throws JSONException {
        String user = call.user();
        String id = article(state, call.path.get("id")).getString("id");
        if (!token(user, id).equals(call.body.optString("read_token"))) {
            throw new StubServer.Failure(40001, "阅读凭证无效", 400);
        }
        JSONObject rules = state.seed.getJSONObject("reading").getJSONObject("read_reward");
        String day = AdRoutes.businessDay(now);
        Set<String> mine = claims(state, user);
        int amount = rules.getInt("amount");
        JSONObject reply = new JSONObject().put("held", false);
        if (mine.contains(day + "/" + id)) {
            return reply.put("granted", false).put("duplicated", true).put("amount", amount).put("transaction_id", JSONObject.NULL);
        }
        int today = 0;
        for (String key : mine) if (key.startsWith(day + "/")) today++;
        if (today >= rules.getInt("daily_limit")) throw new StubServer.Failure(40001, "今日阅读奖励已达上限", 400);
        mine.add(day + "/" + id);
        JSONObject tx = state.credit(user, amount, "READ_REWARD", "阅读奖励", AdRoutes.iso(now));
        return reply.put("granted", true).put("duplicated", false).put("amount", amount).put("transaction_id", tx.getString("id"));
    }

    private static Set<String> claims(StubState state, String user) {
        return state.readingClaims.computeIfAbsent(user, u -> new HashSet<>());
    }

    private static String token(String user, String id) {
        return "rt-" + user + "-" + id;
    }
}
