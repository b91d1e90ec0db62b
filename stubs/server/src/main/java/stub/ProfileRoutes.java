/*
 * The profile editor's and the about page's endpoints: nickname, avatar (stored here and served
 * back as image bytes), gender and age, the company text, and the support directory /app/me
 * carries (seed "support_directory").
 */
package stub;

import java.util.Base64;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileRoutes {
    private static final Set<String> GENDERS = Set.of("female", "male", "undisclosed");
    private static final Set<String> AGE_STAGES = Set.of("minor", "young", "middle", "senior", "undisclosed");

    private ProfileRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        // {nickname, reset_avatar} or {gender, age_stage}; the reply is the whole profile.
        server.route("PATCH", "/app/me", call -> {
            String userId = call.user();
            JSONObject user = state.users.get(userId);
            if (call.body.has("nickname")) {
                String nickname = call.body.optString("nickname").trim();
                if (nickname.isEmpty() || nickname.length() > 32) throw new StubServer.Failure(40001, "昵称应为 1–32 个字");
                user.put("nickname", nickname);
                if (call.body.optBoolean("reset_avatar", false)) {
                    state.avatars.remove(userId);
                    user.put("avatar_url", "");
                }
            }
            if (call.body.has("gender") || call.body.has("age_stage")) {
                String gender = call.body.optString("gender");
                String ageStage = call.body.optString("age_stage");
                if (!GENDERS.contains(gender) || !AGE_STAGES.contains(ageStage)) throw new StubServer.Failure(40001, "请选择性别和年龄段");
                user.put("gender", gender).put("age_stage", ageStage);
            }
            return AuthRoutes.profile(state, userId);
        });
        // {data: base64 JPEG} -> {avatar_url}; each upload gets a new address, so images are not cached stale.
        server.route("POST", "/app/me/avatar", call -> {
            String userId = call.user();
            byte[] image;
            try {
                image = Base64.getDecoder().decode(call.body.optString("data"));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length < 3 || (image[0] & 0xff) != 0xFF || (image[1] & 0xff) != 0xD8) throw new StubServer.Failure(40001, "头像须为 JPEG 图片");
            String url = "/app/media/avatars/" + userId + "-" + StubServer.newId() + ".jpg";
            state.avatars.put(userId, image);
            state.users.get(userId).put("avatar_url", url);
            return new JSONObject().put("avatar_url", url);
        });
        // The stored image of the address /app/me names, without the JSON envelope.
        server.route("GET", "/app/media/avatars/{file}", call -> {
            String file = call.path.get("file");
            for (JSONObject user : state.users.values()) {
                String userId = user.optString("id");
                if (file.startsWith(userId + "-") && user.optString("avatar_url").endsWith("/" + file) && state.avatars.containsKey(userId)) {
                    return new StubServer.Raw("image/jpeg", state.avatars.get(userId));
                }
            }
            throw new StubServer.Failure(404, "图片不存在", 404);
        });
        server.route("GET", "/app/about", call -> new JSONObject().put("body", state.seed.getJSONObject("about").getString("body")));
    }

    /** The support directory every profile carries: {official, personal}, from the seed. */
    static JSONObject supportDirectory(StubState state) throws JSONException {
        return new JSONObject(state.seed.getJSONObject("support_directory").toString());
    }
}
