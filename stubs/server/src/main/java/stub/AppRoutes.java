/*
 * The start's endpoints: legal documents, client config, the service status (StubState's
 * maintenance notice, in the config too), version check, guest login and the signed-in user. The ad config is in AdRoutes; the other logins and the profile's derived fields
 * (entry_access, real_name, wechat) are in AuthRoutes.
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
            config.getJSONObject("entry_policy").put("require_referrer", state.referrerRequired);
            config.put("service_maintenance", state.serviceMaintenance);
            return config.put("agreements", agreements).put("server_time", now());
        });
        server.route("GET", "/app/service/status", call -> state.serviceMaintenance);
        server.route("POST", "/app/auth/guest", call -> {
            String id = "g" + StubServer.newId();
            JSONObject user = new JSONObject(state.seed.getJSONObject("guest").toString())
                    .put("id", id)
                    .put("phone", JSONObject.NULL)
                    .put("is_guest", true)
                    .put("created_at", now());
            state.users.put(id, user);
            return session(state, id);
        });
        server.route("GET", "/app/me", call -> AuthRoutes.profile(state, call.user()));
    }

    /** A login reply: {access_token, user}, the user as /app/me shows it. */
    static JSONObject session(StubState state, String userId) throws org.json.JSONException {
        return new JSONObject().put("access_token", state.openSession(userId)).put("user", AuthRoutes.profile(state, userId));
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString();
    }
}
