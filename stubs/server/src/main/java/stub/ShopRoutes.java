/*
 * The shop: categories, products (paged, by category, query, sort or recommended), one product,
 * and the exchange that places an order.
 *
 * Categories and products are the seed's shop. An order needs a signed-in account that is not a
 * guest (20011 otherwise); it checks the stock, the address for physical goods (one of the user's
 * shopAddresses, not in a province the product is blocked in) and the balance, then takes the
 * stock and debits the wallet (SHOP_EXCHANGE), or, paid by a voucher (VoucherRoutes: AVAILABLE, the
 * user's, for this product, quantity 1), marks the voucher USED instead. The same idempotency key from the same user returns the order it placed first.
 * Orders are kept in state.shopOrders by order number.
 *
 * Register before any route of a pattern under /app/shop/products, since /app/shop/products/{id}
 * would match it too.
 */
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers read products straight from the seed's shop array, so product() writes sold_out into
 * the seed object itself, and placeOrder's stock and sales_count changes stay there for later
 * listings. placeOrder checks in order: caller, idempotency key and any earlier order, product,
 * quantity 1–99, stock, voucher, address and province, then balance; it changes state only after
 * all of them pass. An earlier order with the same key is returned before the product is looked up
 * again. The order number joins the millisecond time with four characters of a new id.
 */
final class ShopRoutes {
    private ShopRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/shop/categories", call -> state.seed.getJSONObject("shop").getJSONArray("categories"));
        server.route("GET", "/app/shop/products", call -> products(state, call));
        server.route("GET", "/app/shop/products/{id}", call -> product(state, call.path.get("id")));
        server.route("POST", "/app/shop/orders", call -> placeOrder(state, call, System.currentTimeMillis()));
    }

    /** The seed's product of the id, or 30000. */
    static JSONObject product(StubState state, String id) throws JSONException {
        JSONArray all = state.seed.getJSONObject("shop").getJSONArray("products");
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.getJSONObject(i);
            if (product.getString("id").equals(id)) return product.put("sold_out", product.getInt("stock") <= 0);
        }
        throw new StubServer.Failure(30000, "商品不存在或已下架", 404);
    }

    private static JSONObject products(StubState state, StubServer.Call call) throws JSONException {
        String category = call.query.get("category_id");
        String q = call.query.get("q");
        String sort = call.query.getOrDefault("sort", "default");
        boolean recommended = "true".equals(call.query.get("recommended"));
        int balance = call.userId == null ? 0 : state.balance(call.userId);
        JSONArray all = state.seed.getJSONObject("shop").getJSONArray("products");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = product(state, all.getJSONObject(i).getString("id"));
            if (category != null && !category.isEmpty() && !category.equals(p.optString("category_id"))) continue;
            if (q != null && !q.isBlank() && !(p.getString("title") + p.optString("description")).contains(q.trim())) continue;
            if (recommended && !p.optBoolean("recommended")) continue;
            if ("redeemable".equals(sort) && (p.getInt("stock") <= 0 || p.getInt("coin_price") > balance)) continue;
            items.add(p);
        }
        if ("price_asc".equals(sort)) items.sort(Comparator.comparingInt(p -> p.optInt("coin_price")));
        if ("price_desc".equals(sort)) items.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("coin_price")).reversed());
        return StubServer.page(items, call, null);
    }

    private static JSONObject placeOrder(StubState state, StubServer.Call call, long now) throws JSONException {
        JSONObject caller = call.userId == null ? null : state.users.get(call.userId);
        if (caller == null || caller.optBoolean("is_guest", false)) throw new StubServer.Failure(20011, "请先登录后再兑换");
        String user = call.userId;
        String key = call.body.optString("idempotency_key");
        if (key.isEmpty()) throw new StubServer.Failure(40001, "缺少幂等键", 400);
        for (JSONObject order : state.shopOrders.values()) {
            if (user.equals(order.getString("user_id")) && key.equals(order.optString("idempotency_key"))) return order;
        }
        JSONObject product = product(state, call.body.optString("product_id"));
        int quantity = call.body.optInt("quantity", 1);
        if (quantity < 1 || quantity > 99) throw new StubServer.Failure(40001, "兑换数量不正确", 400);
        if (product.getInt("stock") < quantity) throw new StubServer.Failure(40001, "库存不足", 400);
        JSONObject voucher = null;
        if (!call.body.optString("voucher_id").isEmpty()) {
            voucher = VoucherRoutes.owned(state, user, call.body.optString("voucher_id"));
            if (!"AVAILABLE".equals(VoucherRoutes.status(voucher)) || !product.getString("id").equals(voucher.optString("product_id")) || quantity != 1) {
                throw new StubServer.Failure(40001, "兑换券不可用", 400);
            }
        }
        Object address = JSONObject.NULL;
        if (!"VIRTUAL".equals(product.optString("product_type"))) {
            JSONObject found = null;
            for (JSONObject a : state.shopAddresses.getOrDefault(user, List.of())) {
                if (a.getString("id").equals(call.body.optString("address_id"))) found = a;
            }
            if (found == null) throw new StubServer.Failure(40001, "请选择收货地址", 400);
            JSONArray blocked = product.optJSONArray("blocked_provinces");
            for (int i = 0; blocked != null && i < blocked.length(); i++) {
                if (blocked.getString(i).equals(found.optString("province"))) {
                    throw new StubServer.Failure(40001, "该商品暂不支持配送到" + found.optString("province"), 400);
                }
            }
            address = new JSONObject(found.toString());
        }
        int amount = voucher == null ? product.getInt("coin_price") * quantity : 0;
        if (state.balance(user) < amount) throw new StubServer.Failure(40001, "余额不足", 400);
        product.put("stock", product.getInt("stock") - quantity).put("sales_count", product.optInt("sales_count") + quantity);
        String orderNo = "SO" + now + StubServer.newId().substring(0, 4);
        if (voucher == null) {
            state.credit(user, -amount, "SHOP_EXCHANGE", "兑换" + product.getString("title"), AdRoutes.iso(now));
        } else {
            voucher.put("status", "USED").put("used_order_no", orderNo);
        }
        JSONObject order = new JSONObject()
                .put("id", "o" + StubServer.newId())
                .put("order_no", orderNo)
                .put("user_id", user)
                .put("idempotency_key", key)
                .put("product", new JSONObject()
                        .put("id", product.getString("id"))
                        .put("title", product.getString("title"))
                        .put("cover", product.optString("cover"))
                        .put("coin_price", product.getInt("coin_price"))
                        .put("product_type", product.optString("product_type")))
                .put("quantity", quantity)
                .put("coin_amount", amount)
                .put("address", address)
                .put("status", "PENDING")
                .put("created_at", AdRoutes.iso(now))
                .put("voucher_id", voucher == null ? JSONObject.NULL : voucher.getString("id"))
                .put("voucher", voucher == null ? JSONObject.NULL : new JSONObject().put("name", voucher.getString("name")));
        state.shopOrders.put(orderNo, order);
        return order;
    }
}
