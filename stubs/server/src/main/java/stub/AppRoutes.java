/*
 * The start's endpoints: legal documents, client config, version check, guest login and the
 * signed-in user. The ad config is in AdRoutes.
 */
package stub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import org.json.JSONArray;
import org.json.JSONObject;

final class AppRoutes {
    private AppRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/legal", call -> new JSONObject().put("items", state.seed.getJSONArray("legal")));
        server.route("GET", "/app/config/client", call -> {
            JSONObject config = new JSONObject(state.seed.getJSONObject("client_config").toString());
            JSONArray agreements = new JSONArray();
            JSONArray legal = state.seed.getJSONArray("legal");
            for (int i = 0; i < legal.length(); i++) {
                JSONObject doc = legal.getJSONObject(i);
                agreements.put(new JSONObject()
                        .put("code", doc.getString("code"))
                        .put("title", doc.getString("title"))
                        .put("version", doc.getString("version"))
                        .put("consent_key", doc.getString("consent_key")));
            }
            return config.put("agreements", agreements).put("server_time", now());
        });
        server.route("GET", "/app/version/check", call -> state.seed.getJSONObject("version"));
        server.route("POST", "/app/auth/guest", call -> {
            String id = "g" + StubServer.newId();
            JSONObject user = new JSONObject(state.seed.getJSONObject("guest").toString())
                    .put("id", id)
                    .put("is_guest", true)
                    .put("created_at", now())
                    .put("entry_access", new JSONObject().put("login_required", false).put("referrer_required", false));
            state.users.put(id, user);
            return session(state, id);
        });
        server.route("GET", "/app/me", call -> state.users.get(call.user()));
    }

    /** A login reply: {access_token, user}. */
    static JSONObject session(StubState state, String userId) throws org.json.JSONException {
        return new JSONObject().put("access_token", state.openSession(userId)).put("user", state.users.get(userId));
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString();
    }
}
