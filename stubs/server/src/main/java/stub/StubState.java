/*
 * The stub backend's data, in memory: the seed (stub/seed.json) and everything the calls change.
 * Callers hold the server's lock, so nothing here is synchronized itself.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubState {
    public final JSONObject seed;
    /** Session token to user id. */
    public final Map<String, String> tokens = new HashMap<>();
    /** User id to the user's profile, as /app/me returns it. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** User id to the wallet balance in coins; a user without an entry has 0. */
    public final Map<String, Integer> wallets = new HashMap<>();
    /** Every wallet transaction, oldest first: {id, user_id, type, reason, amount, balance_after, created_at, remark}. */
    public final List<JSONObject> ledger = new ArrayList<>();
    /** Reward session id to the session (AdRoutes): owner, slot, token, times, status and credit. */
    public final Map<String, JSONObject> rewardSessions = new LinkedHashMap<>();
    /** Display decision id to the decision (AdRoutes): owner, scene, page, allowed, released. */
    public final Map<String, JSONObject> displayDecisions = new LinkedHashMap<>();
    /** Task id to the task as the hall lists it (seed "tasks"), without the user's own state. */
    public final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    /** Ad execution events as the app uploaded them, each with its owner_user_id. */
    public final List<JSONObject> adEvents = new ArrayList<>();
    /** Impression and reward acknowledgement records, by "impression:" or "ack:" and the event id. */
    public final Map<String, JSONObject> adReceipts = new LinkedHashMap<>();
    /** User id to the user's notifications (HomeRoutes), copied from the seed at first access, each with its read_at. */
    public final Map<String, List<JSONObject>> notifications = new HashMap<>();
    /** User id to the user's sign-ins (SignInRoutes): business date to the coins it gave. */
    public final Map<String, Map<String, Integer>> signIns = new HashMap<>();
    /** User id to the user's made-up days (SignInRoutes): business date to the ad decision it used. */
    public final Map<String, Map<String, String>> signInMakeups = new HashMap<>();
    /** Welfare reservation id to the reservation (HomeRoutes): owner, amount, booked and claim dates. */
    public final Map<String, JSONObject> welfareReservations = new LinkedHashMap<>();
    /** Welfare claim id to the claim (HomeRoutes): owner, kind, target, status, request id and credit. */
    public final Map<String, JSONObject> welfareClaims = new LinkedHashMap<>();
    /** Task execution id to the execution (ExecutionRoutes): owner user_id, status, evidence, rewards, appeals. */
    public final Map<String, JSONObject> taskExecutions = new LinkedHashMap<>();
    /** Task enrolment id to the enrolment: owner user_id, task, status and answers. */
    public final Map<String, JSONObject> taskEnrollments = new LinkedHashMap<>();
    /** Task asset id to the uploaded image: owner user_id, task, field, execution or version and Base64 data. */
    public final Map<String, JSONObject> taskAssets = new LinkedHashMap<>();
    /** Phone to the latest SMS code sent to it (AuthRoutes), six digits; removed once used. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** The carrier one-click config as /app/aliyun-pnvs/config returns it (seed "aliyun_pnvs"); tests may change it. */
    public final JSONObject pnvsConfig;
    /** User id to the user's WeChat identity: {openid, nickname, avatar_url, bound_at}. */
    public final Map<String, JSONObject> wechatBindings = new LinkedHashMap<>();
    /** Invite code (8 digits) to {code, inviter_id, inviter_nickname, new_user_reward_amount, requires_login, stages?} (seed "invite_codes"). */
    public final Map<String, JSONObject> inviteCodes = new LinkedHashMap<>();
    /** User id to the referrer the user bound: {code, inviter_id, bound_at}. */
    public final Map<String, JSONObject> referrers = new LinkedHashMap<>();
    /** User id to the user's real-name record: {verified, name_masked, id_card_masked, verified_at}. */
    public final Map<String, JSONObject> realNames = new HashMap<>();
    /** User id to the ids of the articles the user opened (ArticleRoutes). */
    public final Map<String, Set<String>> readingReads = new HashMap<>();
    /** User id to the ids of the articles the user liked (ArticleRoutes). */
    public final Map<String, Set<String>> readingLikes = new HashMap<>();
    /** User id to the read rewards the user claimed, as "day/article id" (ArticleRoutes). */
    public final Map<String, Set<String>> readingClaims = new HashMap<>();
    /** User id to the user's avatar as uploaded (ProfileRoutes), JPEG bytes; its address is the user's avatar_url. */
    public final Map<String, byte[]> avatars = new HashMap<>();
    /** Reading categories by id, seeded from the seed's reading.categories; a test may remove one. */
    public final Map<String, JSONObject> readingCategories = new LinkedHashMap<>();
    /** Reading articles by id, seeded from the seed's reading.articles. */
    public final Map<String, JSONObject> readingArticles = new LinkedHashMap<>();
    /** User id to the user's reading subscriptions as saved: {category_ids, revision}. */
    public final Map<String, JSONObject> readingSubscriptions = new HashMap<>();
    /** Order number to the shop order (ShopRoutes), each with its user_id and idempotency_key. */
    public final Map<String, JSONObject> shopOrders = new LinkedHashMap<>();
    /** User id to the user's shop addresses ({id, receiver, phone, province, city, district, detail, is_default}). */
    public final Map<String, List<JSONObject>> shopAddresses = new HashMap<>();
    /** Voucher id to the voucher (VoucherRoutes), each with its owner's user_id; gifts issue them, orders use them. */
    public final Map<String, JSONObject> vouchers = new LinkedHashMap<>();
    /** User id to the id of the transaction that credited the user's registration reward (InviteRoutes). */
    public final Map<String, String> registrationClaims = new HashMap<>();
    /** Invite rewards already credited (InviteRoutes): "invitee/stage/N" and "inviter/milestone/N". */
    public final Set<String> inviteUnlocks = new java.util.HashSet<>();
    /** Families by their 8-digit number: family_no, name, status (ACTIVE/DISSOLVED), balance, created_at (FamilyRoutes). */
    public final Map<String, JSONObject> families = new LinkedHashMap<>();
    /** Family memberships, left ones kept: member_id, family_no, user_id, role (LEADER/MEMBER), contributed_total, left. */
    public final List<JSONObject> familyMembers = new ArrayList<>();
    /** Family balance movements, oldest first (contributions in, extracts out). */
    public final List<JSONObject> familyFunds = new ArrayList<>();
    /** Members' contribution records, oldest first. */
    public final List<JSONObject> familyContributions = new ArrayList<>();
    /** Replies of dissolve and extract requests by their Idempotency-Key, so a resent request acts once. */
    public final Map<String, JSONObject> familyRequests = new HashMap<>();
    /** Whether guests get entry_access.login_required (seed "guest_login_required"); tests may flip it. */
    public boolean guestLoginRequired;
    /** The newest app version the stub offers (AppVersion fields), or null when the app is up to date. */
    public JSONObject latestVersion;
    /** Whether users without a referrer get entry_access.referrer_required (seed entry_policy.require_referrer); tests may flip it. */
    public boolean referrerRequired;
    /** Feedback tickets by id, each with its user_id and messages. */
    public final Map<String, JSONObject> feedbackTickets = new LinkedHashMap<>();
    /** Uploaded feedback screenshots by file name. */
    public final Map<String, byte[]> feedbackImages = new HashMap<>();
    /** Gift activity id to the activity (GiftRoutes, seed "gift_activities"); a test may change its voucher_stock. */
    public final Map<String, JSONObject> giftActivities = new LinkedHashMap<>();
    /** Participation id (digits) to a user's gift participation (GiftRoutes), with its user_id and the ad requests it used. */
    public final Map<String, JSONObject> giftParticipations = new LinkedHashMap<>();
    /** Leaderboard snapshots by id ({starts_at, ends_at, updated_at, ranked}), read by cursor pages. */
    public final Map<String, JSONObject> leaderboardSnapshots = new HashMap<>();
    /** Channel members by user id ({user_id, user_no, nickname, phone, role AGENT|LEADER|MEMBER, agent_id, leader_id, created_at, today_earned, total_earned}; seed channel.members). */
    public final Map<String, JSONObject> channelMembers = new LinkedHashMap<>();
    /** Channel leader nodes by id ({id, user_id, rates}); an agent has one of its own (seed channel.leaders). */
    public final Map<String, JSONObject> channelLeaders = new LinkedHashMap<>();
    /** Channel commissions ({id, user_id earner, member_user_id, category, amount, status, created_at}; seed channel.commissions). */
    public final List<JSONObject> channelCommissions = new ArrayList<>();
    /** The maintenance notice ({enabled, title, message}; seed client_config.service_maintenance); set it with [maintenance]. */
    public JSONObject serviceMaintenance = new JSONObject();
    /** The open realtime sockets (RealtimeRoutes), which the changes below tell of; none until the server runs. */
    public Sockets sockets;

    /** Where realtime events go: each open socket of [userId] and of [token], either null for any. */
    public interface Sockets {
        void send(String userId, String token, JSONObject event);
    }

    /** The message of a disabled account, on its next call (20010) and on its open sockets. */
    public static final String DISABLED_MESSAGE = "账号已停用，请重新登录";

    public StubState(JSONObject seed) {
        this.seed = seed;
        JSONArray seededTasks = seed.optJSONArray("tasks");
        for (int i = 0; seededTasks != null && i < seededTasks.length(); i++) {
            JSONObject task = seededTasks.optJSONObject(i);
            tasks.put(task.optString("id"), task);
        }
        JSONObject pnvs = seed.optJSONObject("aliyun_pnvs");
        this.pnvsConfig = pnvs != null ? pnvs : new JSONObject();
        this.guestLoginRequired = seed.optBoolean("guest_login_required", false);
        JSONObject config = seed.optJSONObject("client_config");
        JSONObject policy = config == null ? null : config.optJSONObject("entry_policy");
        this.referrerRequired = policy != null && policy.optBoolean("require_referrer", false);
        JSONObject maintenance = config == null ? null : config.optJSONObject("service_maintenance");
        if (maintenance != null) this.serviceMaintenance = maintenance;
        JSONObject reading = seed.optJSONObject("reading");
        if (reading != null) {
            try {
                JSONArray categories = reading.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) readingCategories.put(categories.getJSONObject(i).getString("id"), categories.getJSONObject(i));
                JSONArray articles = reading.getJSONArray("articles");
                for (int i = 0; i < articles.length(); i++) readingArticles.put(articles.getJSONObject(i).getString("id"), articles.getJSONObject(i));
            } catch (JSONException e) {
                throw new IllegalStateException("seed reading", e);
            }
        }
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

    public int balance(String userId) {
        return wallets.getOrDefault(userId, 0);
    }

    /** Adds [amount] (a debit when negative) to the user's wallet and records it in the ledger, its amount the magnitude with type DEBIT or CREDIT; returns the transaction. */
    public JSONObject credit(String userId, int amount, String reason, String remark, String createdAt) throws JSONException {
        int balance = balance(userId) + amount;
        wallets.put(userId, balance);
        JSONObject tx = new JSONObject()
                .put("id", "tx" + StubServer.newId())
                .put("user_id", userId)
                .put("type", amount < 0 ? "DEBIT" : "CREDIT")
                .put("reason", reason)
                .put("amount", Math.abs(amount))
                .put("balance_after", balance)
                .put("created_at", createdAt)
                .put("remark", remark);
        ledger.add(tx);
        event(userId, null, "wallet.changed", new JSONObject()
                .put("source", remark == null || remark.isEmpty() ? reason : remark)
                .put("direction", tx.getString("type"))
                .put("amount", Math.abs(tx.getInt("amount")))
                .put("transaction_id", tx.getString("id")));
        return tx;
    }

    /** Sets the account's status; a DISABLED account is told on its open sockets now, and logged out on its next call. */
    public void setStatus(String userId, String status) throws JSONException {
        users.get(userId).put("status", status);
        if ("DISABLED".equals(status)) event(userId, null, "account.disabled", new JSONObject().put("message", DISABLED_MESSAGE));
    }

    /** Ends one session: its token signs no more calls, and its open sockets are told [message]. */
    public void revoke(String token, String message) throws JSONException {
        String userId = tokens.remove(token);
        if (userId != null) event(userId, token, "session.revoked", new JSONObject().put("message", message));
    }

    /** Sets the maintenance notice ({enabled, title, message}) and sends it to every open socket. */
    public void maintenance(JSONObject notice) throws JSONException {
        serviceMaintenance = notice;
        event(null, null, "service.maintenance", notice);
    }

    /** Sends the event {id, type, payload} to the open sockets of [userId] and [token] (null: any). */
    void event(String userId, String token, String type, JSONObject payload) throws JSONException {
        if (sockets != null) sockets.send(userId, token, new JSONObject().put("id", "ev" + StubServer.newId()).put("type", type).put("payload", payload));
    }

    /** Opens a session for the user and returns its token. */
    public String openSession(String userId) {
        String token = "t-" + StubServer.newId();
        tokens.put(token, userId);
        return token;
    }
}
