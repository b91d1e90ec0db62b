/*
 * Reading: the article feed by category and scope, the categories, the user's category
 * subscriptions and the articles the user liked.
 *
 * Categories and articles come from the seed's "reading" and live in StubState, so a category can
 * vanish (a test removes it): asking the feed for it, or saving a subscription to it, answers
 * 30001. Subscriptions are stored per user with their revision; a save with another revision than
 * the stored one answers 40901, a saved one advances it. Guests see the subscriptions without
 * editing them (can_edit false). Likes (readingLikes) and reads (readingReads) are sets of article
 * ids per user; favourites list the liked articles, newest first.
 */
package stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Five handlers share helpers here: feed and favorites build rows through item, which counts likes
 * by scanning every user's like set and takes is_read from the caller's read set, and both hand
 * the rows to StubServer.page. categories counts each category's articles by scanning all
 * articles. Stored subscriptions are read through subscribedIds, which gives an empty set when a
 * user has none. saveSubscriptions checks sign-in, revision and each id before storing, then
 * answers with the same view subscriptions builds; an empty category_ids list passes, since
 * min_selected is checked only when something was chosen.
 */
final class ReadingRoutes {
    private ReadingRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/reading", call -> feed(state, call));
        server.route("GET", "/app/reading/categories", call -> categories(state));
        server.route("GET", "/app/reading/subscriptions", call -> subscriptions(state, call.user()));
        server.route("PUT", "/app/reading/subscriptions", call -> saveSubscriptions(state, call));
        server.route("GET", "/app/reading/favorites", call -> favorites(state, call));
    }

    /** The feed: articles of the category, or of the scope (subscribed: the subscribed categories), paged. */
    private static JSONObject feed(StubState state, StubServer.Call call) throws JSONException {
        String categoryId = call.query.get("category_id");
        if (categoryId != null && !categoryId.isEmpty() && !state.readingCategories.containsKey(categoryId)) {
            throw new StubServer.Failure(30001, "分类已下线");
        }
        String user = call.userId;
        JSONObject subs = user == null ? null : state.readingSubscriptions.get(user);
        Set<String> subscribed = subscribedIds(subs);
        String scope = call.query.getOrDefault("scope", "auto");
        if (categoryId != null && !categoryId.isEmpty()) scope = "all";
        else if ("auto".equals(scope)) scope = subscribed.isEmpty() ? "all" : "subscribed";
        String q = call.query.get("q");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject article : state.readingArticles.values()) {
            String category = article.getString("category_id");
            if (!state.readingCategories.containsKey(category)) continue;
            if (categoryId != null && !categoryId.isEmpty() && !category.equals(categoryId)) continue;
            if ((categoryId == null || categoryId.isEmpty()) && "subscribed".equals(scope) && !subscribed.contains(category)) continue;
            if (q != null && !q.isEmpty() && !article.getString("title").contains(q) && !article.optString("summary").contains(q)) continue;
            items.add(item(state, user, article));
        }
        JSONArray filters = new JSONArray();
        for (JSONObject category : state.readingCategories.values()) {
            filters.put(new JSONObject().put("key", category.getString("id")).put("label", category.getString("name")));
        }
        return StubServer.page(items, call, filters)
                .put("snapshot_at", call.query.getOrDefault("snapshot_at", AdRoutes.businessDay(System.currentTimeMillis())))
                .put("scope", scope)
                .put("has_subscriptions", !subscribed.isEmpty())
                .put("subscription_revision", subs == null ? 0 : subs.getInt("revision"));
    }

    /** One article as the feed lists it, with the like count and whether the user read it. */
    static JSONObject item(StubState state, String user, JSONObject article) throws JSONException {
        String id = article.getString("id");
        JSONObject category = state.readingCategories.get(article.getString("category_id"));
        int likes = 0;
        for (Set<String> liked : state.readingLikes.values()) if (liked.contains(id)) likes++;
        return new JSONObject()
                .put("id", id)
                .put("category_id", article.getString("category_id"))
                .put("category_name", category == null ? "" : category.getString("name"))
                .put("title", article.getString("title"))
                .put("summary", article.optString("summary"))
                .put("cover_url", article.optString("cover_url"))
                .put("excerpt", article.optString("summary"))
                .put("view_count", article.optInt("view_count"))
                .put("like_count", likes)
                .put("updated_at", article.getString("published_at"))
                .put("published_at", article.getString("published_at"))
                .put("is_read", user != null && state.readingReads.getOrDefault(user, Set.of()).contains(id));
    }

    private static JSONArray categories(StubState state) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject category : state.readingCategories.values()) list.put(category(state, category));
        return list;
    }

    private static JSONObject category(StubState state, JSONObject category) throws JSONException {
        int count = 0;
        for (JSONObject article : state.readingArticles.values()) {
            if (article.getString("category_id").equals(category.getString("id"))) count++;
        }
        return new JSONObject()
                .put("id", category.getString("id"))
                .put("code", category.getString("code"))
                .put("name", category.getString("name"))
                .put("entry_count", count);
    }

    private static Set<String> subscribedIds(JSONObject subs) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        if (subs == null) return ids;
        JSONArray list = subs.getJSONArray("category_ids");
        for (int i = 0; i < list.length(); i++) ids.add(list.getString(i));
        return ids;
    }

    /** The user's subscriptions: subscribed categories still listed, the vanished ones paused. */
    private static JSONObject subscriptions(StubState state, String user) throws JSONException {
        JSONObject rules = state.seed.getJSONObject("reading").getJSONObject("subscriptions");
        JSONObject stored = state.readingSubscriptions.get(user);
        JSONArray ids = new JSONArray();
        JSONArray paused = new JSONArray();
        for (String id : subscribedIds(stored)) {
            if (state.readingCategories.containsKey(id)) ids.put(id);
            else paused.put(new JSONObject().put("id", id).put("code", id).put("name", id).put("entry_count", 0));
        }
        JSONObject owner = state.users.get(user);
        return new JSONObject()
                .put("user_id", user)
                .put("enabled", rules.getBoolean("enabled"))
                .put("title", rules.getString("title"))
                .put("min_selected", rules.getInt("min_selected"))
                .put("has_subscriptions", ids.length() > 0)
                .put("category_ids", ids)
                .put("revision", stored == null ? 0 : stored.getInt("revision"))
                .put("can_edit", owner != null && !owner.optBoolean("is_guest", true))
                .put("categories", categories(state))
                .put("paused_categories", paused);
    }

    /** Saves {category_ids, revision}: only a signed-in account, at the stored revision, to listed categories. */
    private static JSONObject saveSubscriptions(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        JSONObject owner = state.users.get(user);
        if (owner == null || owner.optBoolean("is_guest", true)) throw new StubServer.Failure(20012, "请先登录");
        JSONObject stored = state.readingSubscriptions.get(user);
        int revision = stored == null ? 0 : stored.getInt("revision");
        if (call.body.optInt("revision", -1) != revision) throw new StubServer.Failure(40901, "订阅已在别处更新，请刷新后重试");
        JSONArray ids = call.body.optJSONArray("category_ids");
        Set<String> chosen = new LinkedHashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            if (!state.readingCategories.containsKey(id)) throw new StubServer.Failure(30001, "分类已下线");
            chosen.add(id);
        }
        int min = state.seed.getJSONObject("reading").getJSONObject("subscriptions").getInt("min_selected");
        if (!chosen.isEmpty() && chosen.size() < min) throw new StubServer.Failure(40001, "至少选择" + min + "类");
        state.readingSubscriptions.put(user, new JSONObject()
                .put("category_ids", new JSONArray(chosen))
                .put("revision", revision + 1));
        return subscriptions(state, user);
    }

    /** The articles the user liked, the latest like first. */
    private static JSONObject favorites(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        List<String> liked = new ArrayList<>(state.readingLikes.getOrDefault(user, Set.of()));
        java.util.Collections.reverse(liked);
        List<JSONObject> items = new ArrayList<>();
        for (String id : liked) {
            JSONObject article = state.readingArticles.get(id);
            if (article != null) items.add(item(state, user, article));
        }
        return StubServer.page(items, call, null);
    }
}
