/*
 * The shop's orders and addresses: the user's orders page by page with status filters, one order
 * by order number or id, cancel (PENDING only: the coins go back to the wallet, or the voucher
 * goes back to AVAILABLE) and confirm receipt (SHIPPED only); the user's addresses (one default)
 * and the region lists (seed "shop_regions"). Orders are written here by the order endpoint
 * (ShopRoutes); tests seed and ship them through the static helpers.
 */
package stub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderRoutes {
    private static final String[][] FILTERS = {
        {"", "全部"}, {"PENDING", "待处理"}, {"CONFIRMED", "待履约"}, {"SHIPPED", "已发货"}, {"DONE", "已完成"},
    };

    private OrderRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/shop/orders", call -> {
            String userId = call.user();
            String status = call.query.getOrDefault("status", "");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject order : state.shopOrders.values()) {
                if (userId.equals(order.optString("user_id")) && (status.isEmpty() || status.equals(order.optString("status")))) mine.add(0, order);
            }
            JSONArray filters = new JSONArray();
            for (String[] f : FILTERS) filters.put(new JSONObject().put("key", f[0]).put("label", f[1]));
            return StubServer.page(mine, call, filters);
        });
        server.route("GET", "/app/shop/orders/{orderNo}", call -> order(state, call));
        server.route("POST", "/app/shop/orders/{orderNo}/cancel", call -> {
            JSONObject order = order(state, call);
            if (!"PENDING".equals(order.optString("status"))) throw new StubServer.Failure(40001, "订单当前状态不可取消");
            JSONObject voucher = state.vouchers.get(order.optString("voucher_id", ""));
            if (voucher != null) {
                voucher.put("status", "AVAILABLE").put("used_order_no", JSONObject.NULL);
            } else {
                state.credit(call.user(), order.optInt("coin_amount"), "SHOP_REFUND", "订单取消退回", now());
            }
            return order.put("status", "CANCELED").put("refunded_at", now());
        });
        server.route("POST", "/app/shop/orders/{orderNo}/complete", call -> {
            JSONObject order = order(state, call);
            if (!"SHIPPED".equals(order.optString("status"))) throw new StubServer.Failure(40001, "订单尚未发货，不能确认收货");
            return order.put("status", "DONE").put("completed_at", now());
        });

        server.route("GET", "/app/shop/addresses", call -> new JSONObject().put("items", new JSONArray(addresses(state, call.user()))));
        server.route("POST", "/app/shop/addresses", call -> {
            List<JSONObject> list = addresses(state, call.user());
            JSONObject address = fill(new JSONObject().put("id", "a" + StubServer.newId()), call.body);
            list.add(address);
            return keepOneDefault(list, address);
        });
        server.route("PUT", "/app/shop/addresses/{id}", call -> {
            List<JSONObject> list = addresses(state, call.user());
            return keepOneDefault(list, fill(address(list, call.path.get("id")), call.body));
        });
        server.route("DELETE", "/app/shop/addresses/{id}", call -> {
            List<JSONObject> list = addresses(state, call.user());
            JSONObject gone = address(list, call.path.get("id"));
            list.remove(gone);
            if (gone.optBoolean("is_default") && !list.isEmpty()) list.get(0).put("is_default", true);
            return null;
        });
        server.route("GET", "/app/shop/regions", call -> state.seed.getJSONObject("shop_regions"));
    }

    /** Seeds an order of a coin-priced physical product for the user; returns it. */
    public static JSONObject seedOrder(StubState state, String userId, String status, int amount) throws JSONException {
        String orderNo = "SO" + StubServer.newId().toUpperCase();
        JSONObject order = new JSONObject()
                .put("id", "o" + StubServer.newId())
                .put("order_no", orderNo)
                .put("user_id", userId)
                .put("product", new JSONObject().put("id", "p1").put("title", "保温杯").put("cover", "").put("coin_price", amount).put("product_type", "PHYSICAL"))
                .put("quantity", 1)
                .put("coin_amount", amount)
                .put("status", status)
                .put("logistics_company", "")
                .put("logistics_no", "")
                .put("created_at", now());
        state.shopOrders.put(orderNo, order);
        return order;
    }

    /** Ships the order as the merchant would: SHIPPED with a carrier and a tracking number. */
    public static JSONObject shipOrder(StubState state, String orderNo, String company, String trackingNo) throws JSONException {
        return state.shopOrders.get(orderNo)
                .put("status", "SHIPPED").put("logistics_company", company).put("logistics_no", trackingNo).put("shipped_at", now());
    }

    /** The caller's order by order number or id, or 30000 when there is none. */
    private static JSONObject order(StubState state, StubServer.Call call) {
        String userId = call.user();
        String key = call.path.get("orderNo");
        for (JSONObject order : state.shopOrders.values()) {
            if (userId.equals(order.optString("user_id")) && (key.equals(order.optString("order_no")) || key.equals(order.optString("id")))) return order;
        }
        throw new StubServer.Failure(30000, "订单不存在");
    }

    private static List<JSONObject> addresses(StubState state, String userId) {
        return state.shopAddresses.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private static JSONObject address(List<JSONObject> list, String id) {
        for (JSONObject a : list) if (id.equals(a.optString("id"))) return a;
        throw new StubServer.Failure(30000, "地址不存在");
    }

    private static JSONObject fill(JSONObject address, JSONObject body) throws JSONException {
        for (String key : new String[] {"receiver", "phone", "province", "city", "district", "detail"}) {
            String value = body.optString(key, address.optString(key)).trim();
            if (value.isEmpty()) throw new StubServer.Failure(40001, "请填写完整的收货信息");
            address.put(key, value);
        }
        if (!address.getString("phone").matches("1\\d{10}")) throw new StubServer.Failure(40001, "手机号格式不正确");
        return address.put("is_default", body.optBoolean("is_default", address.optBoolean("is_default", false)));
    }

    /** The saved address; when it is the default (or the only one) no other one is. */
    private static JSONObject keepOneDefault(List<JSONObject> list, JSONObject saved) throws JSONException {
        if (list.size() == 1) saved.put("is_default", true);
        if (saved.optBoolean("is_default")) for (JSONObject a : list) if (a != saved) a.put("is_default", false);
        return saved;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString();
    }
}
