/*
 * The stub backend's data, in memory: the seed (stub/seed.json) and everything the calls change.
 * Callers hold the server's lock, so nothing here is synchronized itself.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubState {
    public final JSONObject seed;
    /** Session token to user id. */
    public final Map<String, String> tokens = new HashMap<>();
    /** User id to the user's profile, as /app/me returns it. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();

    public StubState(JSONObject seed) {
        this.seed = seed;
    }

    public static StubState seeded() {
        try (InputStream in = StubState.class.getResourceAsStream("/stub/seed.json")) {
            return new StubState(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub/seed.json", e);
        }
    }

    public String userForToken(String token) {
        return tokens.get(token);
    }

    /** Opens a session for the user and returns its token. */
    public String openSession(String userId) {
        String token = "t-" + StubServer.newId();
        tokens.put(token, userId);
        return token;
    }
}
