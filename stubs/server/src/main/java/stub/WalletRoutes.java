package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet's ledger: the user's transactions newest first, paged, filtered by type and reason,
 * with a filter for each reason the user has; one transaction by id. The summary is HomeRoutes'.
 */
final class WalletRoutes {
    /** The reasons the app labels, with the labels it shows; the stub credits only these. */
    static final Map<String, String> REASONS = new LinkedHashMap<>();

    static {
        REASONS.put("TASK_REWARD", "任务奖励");
        REASONS.put("READ_REWARD", "阅读奖励");
        REASONS.put("SIGN_IN_REWARD", "签到奖励");
        REASONS.put("INVITE_REWARD", "邀请奖励");
        REASONS.put("REGISTER_REWARD", "注册奖励");
        REASONS.put("MARKETING_BONUS", "运营奖励");
        REASONS.put("SHOP_EXCHANGE", "好物兑换");
        REASONS.put("SHOP_REFUND", "兑换退回");
        REASONS.put("FAMILY_TRANSFER_OUT", "收入划入家庭");
        REASONS.put("FAMILY_EXTRACT_IN", "家庭提取");
        REASONS.put("REGION_REBATE", "区域返佣");
        REASONS.put("CHANNEL_REBATE", "渠道返佣");
        REASONS.put("WELFARE_WATER", "喝水赚金币");
        REASONS.put("WELFARE_MEAL", "吃饭补贴");
        REASONS.put("WELFARE_RESERVATION", "预约领金币");
        REASONS.put("ADJUST", "平台调整");
    }

    private WalletRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/wallet/transactions", call -> {
            synchronized (state) {
                return transactions(state, call);
            }
        });
        server.route("GET", "/app/wallet/transactions/{id}", call -> {
            String user = call.user();
            synchronized (state) {
                for (JSONObject tx : state.ledger) {
                    if (tx.getString("user_id").equals(user) && tx.getString("id").equals(call.path.get("id"))) return tx;
                }
            }
            throw new StubServer.Failure(40400, "流水不存在", 404);
        });
    }

    private static JSONObject transactions(StubState state, StubServer.Call call) throws JSONException {
        String user = call.user();
        String type = call.query.get("type");
        String reason = call.query.get("reason");
        List<JSONObject> items = new ArrayList<>();
        List<String> present = new ArrayList<>();
        for (int i = state.ledger.size() - 1; i >= 0; i--) {
            JSONObject tx = state.ledger.get(i);
            if (!tx.getString("user_id").equals(user)) continue;
            if (!present.contains(tx.getString("reason"))) present.add(tx.getString("reason"));
            if (type != null && !type.isEmpty() && !type.equals(tx.getString("type"))) continue;
            if (reason != null && !reason.isEmpty() && !reason.equals(tx.getString("reason"))) continue;
            items.add(tx);
        }
        JSONArray filters = new JSONArray();
        for (Map.Entry<String, String> entry : REASONS.entrySet()) {
            if (present.contains(entry.getKey())) filters.put(new JSONObject().put("key", entry.getKey()).put("label", entry.getValue()));
        }
        return StubServer.page(items, call, filters);
    }
}
