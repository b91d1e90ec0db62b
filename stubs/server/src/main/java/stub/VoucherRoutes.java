/*
 * The user's vouchers: the list page by page with status filters (AVAILABLE, FUTURE, USED,
 * EXPIRED) and a product filter, and one voucher. A voucher is for one product; an AVAILABLE one
 * counts as FUTURE before starts_at and EXPIRED after expires_at. Vouchers are issued through
 * issue() (the gift check-in) and used by an order (ShopRoutes), which cancelling gives back.
 */
package stub;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoucherRoutes {
    private static final String[][] FILTERS = {
        {"AVAILABLE", "可用"}, {"FUTURE", "未生效"}, {"USED", "已使用"}, {"EXPIRED", "已过期"},
    };

    private VoucherRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/shop/vouchers", call -> {
            String user = call.user();
            String status = call.query.getOrDefault("status", "");
            String productId = call.query.getOrDefault("product_id", "");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject voucher : state.vouchers.values()) {
                if (!user.equals(voucher.optString("user_id"))) continue;
                if (!status.isEmpty() && !status.equals(status(voucher))) continue;
                if (!productId.isEmpty() && !productId.equals(voucher.optString("product_id"))) continue;
                mine.add(0, view(state, voucher));
            }
            JSONArray filters = new JSONArray();
            for (String[] f : FILTERS) filters.put(new JSONObject().put("key", f[0]).put("label", f[1]));
            return StubServer.page(mine, call, filters);
        });
        server.route("GET", "/app/shop/vouchers/{id}", call -> view(state, owned(state, call.user(), call.path.get("id"))));
    }

    /** Issues the user a voucher for the product, valid from now for the days given. */
    public static JSONObject issue(StubState state, String user, String productId, String name, int faceValue,
                                   String source, String activityId, long now, int days) throws JSONException {
        JSONObject voucher = new JSONObject()
                .put("id", "v" + StubServer.newId())
                .put("user_id", user)
                .put("name", name)
                .put("product_id", productId)
                .put("face_value", faceValue)
                .put("starts_at", AdRoutes.iso(now))
                .put("expires_at", AdRoutes.iso(now + days * 86_400_000L))
                .put("status", "AVAILABLE")
                .put("source", source)
                .put("used_order_no", JSONObject.NULL)
                .put("activity_id", activityId == null ? JSONObject.NULL : activityId);
        state.vouchers.put(voucher.getString("id"), voucher);
        return voucher;
    }

    /** The user's voucher of the id, or 40400. */
    static JSONObject owned(StubState state, String user, String id) {
        JSONObject voucher = state.vouchers.get(id);
        if (voucher == null || !user.equals(voucher.optString("user_id"))) throw new StubServer.Failure(40400, "兑换券不存在", 404);
        return voucher;
    }

    /** AVAILABLE, FUTURE or EXPIRED by the voucher's dates, or its stored status once used. */
    static String status(JSONObject voucher) {
        String stored = voucher.optString("status");
        if (!"AVAILABLE".equals(stored)) return stored;
        OffsetDateTime now = OffsetDateTime.now();
        if (now.isBefore(OffsetDateTime.parse(voucher.optString("starts_at")))) return "FUTURE";
        if (now.isAfter(OffsetDateTime.parse(voucher.optString("expires_at")))) return "EXPIRED";
        return stored;
    }

    private static JSONObject view(StubState state, JSONObject voucher) throws JSONException {
        JSONObject copy = new JSONObject(voucher.toString()).put("status", status(voucher));
        copy.remove("user_id");
        try {
            copy.put("product", ShopRoutes.product(state, voucher.getString("product_id")));
        } catch (StubServer.Failure gone) {
            copy.put("product", JSONObject.NULL);
        }
        return copy;
    }
}
