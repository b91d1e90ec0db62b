/*
 * The account endpoints: SMS codes and phone login, the carrier one-click login (Aliyun number
 * auth), WeChat login and binding, logout, the invite (referrer) bind, binding a phone and the
 * real-name check. Also builds the profile /app/me and every login reply return.
 *
 * Registering: a login with a phone, a carrier token or a WeChat identity that an account already
 * owns signs in as that account. A new one registers: when the call carries a guest's token, that
 * guest becomes the real account (same id, is_guest false, its wallet and claims kept), else a new
 * account is made. SMS codes are six random digits, the latest per phone, used once. A carrier
 * token is "pnvs.<phone>.<hex HMAC-SHA256 of the phone keyed with verify_sdk_secret>". A WeChat
 * auth code stands for one identity: the openid is derived from the code, so the mock code
 * "mock-device-<deviceId>" is one fixed identity per device. Seed accounts and invite codes come
 * from seed.json ("accounts", "invite_codes"); a seed account enters state.users the first time a
 * login or a phone or WeChat lookup reaches it, so a fresh state holds no users.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AuthRoutes {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dXx]");
    private static final Pattern INVITE_CODE = Pattern.compile("\\d{8}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        try {
            seedInviteCodes(state);
        } catch (JSONException e) {
            throw new IllegalStateException("stub/seed.json invite_codes", e);
        }
        server.route("POST", "/app/auth/sms/send", call -> {
            String phone = phone(call.body.optString("phone"));
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            state.smsCodes.put(phone, code);
            return new JSONObject().put("retry_after", 60);
        });
        server.route("POST", "/app/auth/phone-login", call -> {
            String phone = phone(call.body.optString("phone"));
            checkSmsCode(state, phone, call.body.optString("sms_code"));
            state.smsCodes.remove(phone);
            return signIn(state, call, ownerOfPhone(state, phone), user -> {
                user.put("phone", phone);
                if (isDefaultNickname(user)) user.put("nickname", "用户" + phone.substring(7));
            });
        });
        server.route("GET", "/app/aliyun-pnvs/config", call -> new JSONObject(state.pnvsConfig.toString()));
        server.route("POST", "/app/aliyun-pnvs/login", call -> {
            String phone = carrierPhone(state, call.body.optString("token"));
            return signIn(state, call, ownerOfPhone(state, phone), user -> {
                user.put("phone", phone);
                if (isDefaultNickname(user)) user.put("nickname", "用户" + phone.substring(7));
            });
        });
        server.route("POST", "/app/wechat/login", call -> {
            JSONObject identity = wechatIdentity(call.body.optString("code"));
            String owner = ownerOfWechat(state, identity.getString("openid"));
            JSONObject session = signIn(state, call, owner, user -> bindWechat(state, user, identity));
            String userId = session.getJSONObject("user").getString("id");
            return wechatStatus(state, userId)
                    .put("account_switched", false)
                    .put("session", session)
                    .put("access_token", session.get("access_token"))
                    .put("user", session.get("user"));
        });
        server.route("POST", "/app/wechat/bind", call -> {
            String userId = call.user();
            JSONObject identity = wechatIdentity(call.body.optString("code"));
            String owner = ownerOfWechat(state, identity.getString("openid"));
            if (owner != null && !owner.equals(userId)) {
                return wechatStatus(state, owner)
                        .put("account_switched", true)
                        .put("session", AppRoutes.session(state, owner));
            }
            if (owner == null) bindWechat(state, state.users.get(userId), identity);
            return wechatStatus(state, userId).put("account_switched", false);
        });
        server.route("GET", "/app/wechat/bind", call -> wechatStatus(state, call.user()));
        server.route("DELETE", "/app/wechat/bind", call -> {
            String userId = call.user();
            state.wechatBindings.remove(userId);
            return wechatStatus(state, userId);
        });
        server.route("POST", "/app/auth/logout", call -> {
            if (call.token != null) state.tokens.remove(call.token);
            return new JSONObject();
        });
        server.route("POST", "/app/invite/bind", call -> bindInvite(state, call));
        server.route("POST", "/app/me/phone", call -> {
            String userId = signedIn(state, call);
            String phone = phone(call.body.optString("phone"));
            checkSmsCode(state, phone, call.body.optString("sms_code"));
            String owner = ownerOfPhone(state, phone);
            if (owner != null && !owner.equals(userId)) throw new StubServer.Failure(40900, "该手机号已绑定其他账号");
            state.smsCodes.remove(phone);
            state.users.get(userId).put("phone", phone);
            return profile(state, userId);
        });
        server.route("POST", "/app/me/real-name", call -> realName(state, call));
    }

    /** The user as /app/me and the login replies show it, with the derived fields filled in. */
    static JSONObject profile(StubState state, String userId) throws JSONException {
        JSONObject stored = state.users.get(userId);
        if (stored == null) return null;
        JSONObject user = new JSONObject(stored.toString());
        boolean guest = user.optBoolean("is_guest", true);
        JSONObject referrer = state.referrers.get(userId);
        if (!user.has("phone")) user.put("phone", JSONObject.NULL);
        user.put("is_guest", guest);
        user.put("invite_applied_at", referrer == null ? JSONObject.NULL : referrer.get("bound_at"));
        user.put("entry_access", new JSONObject()
                .put("login_required", guest && state.guestLoginRequired)
                .put("referrer_required", state.referrerRequired && referrer == null)
                .put("referrer_bound", referrer != null));
        JSONObject realName = state.realNames.get(userId);
        user.put("real_name", realName != null ? new JSONObject(realName.toString()) : new JSONObject()
                .put("verified", false)
                .put("name_masked", JSONObject.NULL)
                .put("id_card_masked", JSONObject.NULL)
                .put("verified_at", JSONObject.NULL));
        user.put("wechat", wechatStatus(state, userId));
        user.put("health_visible", !guest);
        user.put("support_directory", ProfileRoutes.supportDirectory(state));
        InviteRoutes.putProfile(state, userId, user);
        ChannelRoutes.putProfile(state, userId, user);
        return user;
    }

    private interface Attach {
        void to(JSONObject user) throws JSONException;
    }

    /**
     * Signs in as [owner] when there is one; else registers: the calling guest becomes a real
     * account, or a new account is made. [attach] gives the new account its phone or WeChat.
     */
    private static JSONObject signIn(StubState state, StubServer.Call call, String owner, Attach attach) throws JSONException {
        if (owner != null) return AppRoutes.session(state, owner);
        JSONObject caller = call.userId == null ? null : state.users.get(call.userId);
        String userId;
        if (caller != null && caller.optBoolean("is_guest", true)) {
            userId = call.userId;
        } else {
            userId = "u" + StubServer.newId();
            JSONObject guest = state.seed.getJSONObject("guest");
            state.users.put(userId, new JSONObject()
                    .put("id", userId)
                    .put("nickname", guest.optString("nickname", "游客"))
                    .put("avatar_url", "")
                    .put("status", guest.optString("status", "ACTIVE"))
                    .put("created_at", AppRoutes.now())
                    .put("entitlements", new JSONObject(guest.getJSONObject("entitlements").toString())));
        }
        JSONObject user = state.users.get(userId);
        attach.to(user);
        user.put("is_guest", false).put("user_type", "MEMBER");
        return AppRoutes.session(state, userId);
    }

    private static boolean isDefaultNickname(JSONObject user) {
        String nickname = user.optString("nickname", "");
        return nickname.isEmpty() || nickname.equals("游客");
    }

    /** The phone, or 40001 when it is not 11 digits starting with 1. */
    private static String phone(String raw) {
        String phone = raw == null ? "" : raw.trim();
        if (!PHONE.matcher(phone).matches()) throw new StubServer.Failure(40001, "手机号格式不正确");
        return phone;
    }

    private static void checkSmsCode(StubState state, String phone, String code) {
        String expected = state.smsCodes.get(phone);
        if (expected == null || code == null || !expected.equals(code.trim())) {
            throw new StubServer.Failure(40003, "验证码错误或已过期");
        }
    }

    private static String ownerOfPhone(StubState state, String phone) throws JSONException {
        for (Map.Entry<String, JSONObject> e : state.users.entrySet()) {
            if (phone.equals(e.getValue().optString("phone", null))) return e.getKey();
        }
        JSONArray accounts = state.seed.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!state.users.containsKey(a.getString("id")) && phone.equals(a.optString("phone"))) return materialize(state, a);
        }
        return null;
    }

    /** The phone a carrier token vouches for, or 40003 when the token's signature is wrong. */
    private static String carrierPhone(StubState state, String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        String secret = state.pnvsConfig.optString("verify_sdk_secret", "");
        if (parts.length != 3 || !parts[0].equals("pnvs") || !PHONE.matcher(parts[1]).matches()
                || secret.isEmpty() || !hmacHex(secret, parts[1]).equals(parts[2])) {
            throw new StubServer.Failure(40003, "本机号码校验失败");
        }
        return parts[1];
    }

    static String hmacHex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The WeChat identity an auth code stands for: {openid, nickname, avatar_url}. */
    static JSONObject wechatIdentity(String code) throws JSONException {
        String c = code == null ? "" : code.trim();
        if (c.isEmpty()) throw new StubServer.Failure(40003, "微信授权失败，请重试");
        String digest;
        try {
            digest = hex(MessageDigest.getInstance("SHA-256").digest(c.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject()
                .put("openid", "wx" + digest.substring(0, 24))
                .put("nickname", "微信用户" + c.substring(Math.max(0, c.length() - 4)))
                .put("avatar_url", "");
    }

    private static String ownerOfWechat(StubState state, String openid) throws JSONException {
        for (Map.Entry<String, JSONObject> e : state.wechatBindings.entrySet()) {
            if (openid.equals(e.getValue().optString("openid"))) return e.getKey();
        }
        JSONArray accounts = state.seed.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            String code = a.optString("wechat_code", "");
            if (state.users.containsKey(a.getString("id")) || code.isEmpty()) continue;
            if (openid.equals(wechatIdentity(code).getString("openid"))) return materialize(state, a);
        }
        return null;
    }

    /** Binds the identity to the user (replacing an earlier one); a guest becomes a real account. */
    private static void bindWechat(StubState state, JSONObject user, JSONObject identity) throws JSONException {
        String userId = user.getString("id");
        state.wechatBindings.put(userId, new JSONObject(identity.toString()).put("bound_at", AppRoutes.now()));
        if (isDefaultNickname(user)) user.put("nickname", identity.getString("nickname"));
        if (user.optString("avatar_url", "").isEmpty()) user.put("avatar_url", identity.getString("avatar_url"));
        if (user.optBoolean("is_guest", true)) user.put("is_guest", false).put("user_type", "MEMBER");
    }

    /** {bound, nickname, avatar_url, bound_at} of the user's WeChat. */
    private static JSONObject wechatStatus(StubState state, String userId) throws JSONException {
        JSONObject binding = state.wechatBindings.get(userId);
        if (binding == null) {
            return new JSONObject().put("bound", false).put("nickname", JSONObject.NULL)
                    .put("avatar_url", JSONObject.NULL).put("bound_at", JSONObject.NULL);
        }
        return new JSONObject().put("bound", true)
                .put("nickname", binding.get("nickname"))
                .put("avatar_url", binding.get("avatar_url"))
                .put("bound_at", binding.get("bound_at"));
    }

    /** The signed-in user, or 20012 for a guest. */
    private static String signedIn(StubState state, StubServer.Call call) {
        String userId = call.user();
        JSONObject user = state.users.get(userId);
        if (user == null || user.optBoolean("is_guest", true)) throw new StubServer.Failure(20012, "请先登录");
        return userId;
    }

    private static JSONObject bindInvite(StubState state, StubServer.Call call) throws JSONException {
        String userId = call.user();
        String code = call.body.optString("code", "").trim();
        if (!INVITE_CODE.matcher(code).matches()) throw new StubServer.Failure(40001, "邀请码格式不正确");
        JSONObject invite = state.inviteCodes.get(code);
        if (invite == null) throw new StubServer.Failure(40400, "邀请码不存在");
        if (state.referrers.containsKey(userId)) throw new StubServer.Failure(40900, "已绑定邀请人");
        JSONObject user = state.users.get(userId);
        if (invite.optBoolean("requires_login") && user.optBoolean("is_guest", true)) {
            throw new StubServer.Failure(20011, "请先登录后再绑定邀请人");
        }
        if (userId.equals(invite.optString("inviter_id"))) throw new StubServer.Failure(40001, "不能绑定自己的邀请码");
        state.referrers.put(userId, new JSONObject()
                .put("code", code)
                .put("inviter_id", invite.optString("inviter_id"))
                .put("bound_at", AppRoutes.now()));
        int reward = invite.optInt("new_user_reward_amount", 0);
        if (reward > 0) state.credit(userId, reward, "INVITE_REWARD", "新人奖励", AppRoutes.now());
        return new JSONObject()
                .put("inviter_nickname", invite.optString("inviter_nickname"))
                .put("new_user_reward_amount", reward)
                .put("stages", InviteRoutes.stagesOf(invite));
    }

    private static JSONObject realName(StubState state, StubServer.Call call) throws JSONException {
        String userId = signedIn(state, call);
        if (state.realNames.containsKey(userId)) throw new StubServer.Failure(40900, "已完成实名认证");
        String name = call.body.optString("name", "").trim();
        String idCard = call.body.optString("id_card", "").trim().toUpperCase();
        int length = name.codePointCount(0, name.length());
        if (length < 2 || length > 20) throw new StubServer.Failure(40001, "姓名应为2到20个字");
        if (!ID_CARD.matcher(idCard).matches()) throw new StubServer.Failure(40001, "身份证号格式不正确");
        if (!call.body.optBoolean("consent", false)) throw new StubServer.Failure(40001, "请先同意实名认证授权");
        String nameMasked = name.substring(0, name.offsetByCodePoints(0, 1)) + "*".repeat(length - 1);
        String idMasked = idCard.substring(0, 4) + "**********" + idCard.substring(14);
        JSONObject record = new JSONObject()
                .put("verified", true)
                .put("name_masked", nameMasked)
                .put("id_card_masked", idMasked)
                .put("verified_at", AppRoutes.now());
        state.realNames.put(userId, record);
        return new JSONObject(record.toString());
    }

    /**
     * Puts a seed account (seed "accounts") into the state, with its WeChat identity when it has a
     * wechat_code, and returns its id. Seed accounts join the state the first time a login, a bind
     * or a phone check reaches them, so state.users holds only the accounts in play.
     */
    private static String materialize(StubState state, JSONObject a) throws JSONException {
        String id = a.getString("id");
        JSONObject guest = state.seed.getJSONObject("guest");
        state.users.put(id, new JSONObject()
                .put("id", id)
                .put("phone", a.has("phone") ? a.get("phone") : JSONObject.NULL)
                .put("nickname", a.getString("nickname"))
                .put("avatar_url", a.optString("avatar_url", ""))
                .put("status", a.optString("status", "ACTIVE"))
                .put("is_guest", false)
                .put("user_type", "MEMBER")
                .put("invite_code", a.optString("invite_code", ""))
                .put("created_at", a.optString("created_at", AppRoutes.now()))
                .put("entitlements", new JSONObject(guest.getJSONObject("entitlements").toString())));
        String wechatCode = a.optString("wechat_code", "");
        if (!wechatCode.isEmpty()) {
            state.wechatBindings.put(id, wechatIdentity(wechatCode).put("bound_at", a.optString("created_at", AppRoutes.now())));
        }
        return id;
    }

    /** Puts the seed's invite codes into the state. */
    private static void seedInviteCodes(StubState state) throws JSONException {
        JSONArray codes = state.seed.optJSONArray("invite_codes");
        for (int i = 0; codes != null && i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            state.inviteCodes.putIfAbsent(c.getString("code"), new JSONObject(c.toString()));
        }
    }
}
