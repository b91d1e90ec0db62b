/*
 * Wraps the shop's HTTP endpoints for categories, products, addresses, regions and orders, turning
 * each JSON reply into model objects. Every public method except exchange runs its request inside
 * apiCall and returns a LoadResult; exchange simply delegates to placeOrder. Region data is kept
 * in an instance field after the first successful fetch, so later calls skip the network. Some
 * methods replace a missing or non-object reply with an empty JSONObject before parsing, while
 * others cast strictly.
 */
package app.api

import app.model.Page
import app.model.JsonFields
import app.model.ShopAddress
import app.model.ShopCategory
import app.model.ShopOrder
import app.model.ShopProduct
import app.net.ApiClient
import app.net.ApiException
import app.net.ApiCall.call as apiCall
import app.startup.LoadResult
import org.json.JSONArray
import org.json.JSONObject

class ShopRepository(private val api: ApiClient) {
    /**
     * Null until fetchRegions stores a reply, then kept for the lifetime of this repository.
     */
    private var regions: JSONObject? = null

    suspend fun getCategories(): LoadResult<List<ShopCategory>> = apiCall {
        // A reply that is not a JSONArray, including null, gives an empty list instead of failing.
        val data = api.list("/app/shop/categories") as? JSONArray ?: JSONArray()
        buildList {
            for (index in 0 until data.length()) {
                // Non-object entries are skipped, and entries whose fromJson throws are dropped,
                // so three items with one malformed still give two categories.
                val item = data.optJSONObject(index) ?: continue
                runCatching { ShopCategory.fromJson(item) }.getOrNull()?.let(::add)
            }
        }
    }

    suspend fun getProducts(
        page: Int = 1,
        pageSize: Int = 20,
        categoryId: String? = null,
        query: String? = null,
        sort: String? = "default",
        recommended: Boolean? = null
    ): LoadResult<Page<ShopProduct>> = apiCall {
        // A reply that is not a JSONObject makes this strict cast throw inside apiCall;
        // recommended is sent as the string true or false, or null when unset.
        val data = api.getWithParams(
            "/app/shop/products",
            mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "category_id" to categoryId,
                "q" to query,
                "sort" to sort,
                "recommended" to recommended?.toString()
            )
        ) as JSONObject
        Page.fromJson(data, ShopProduct::fromJson)
    }

    suspend fun getProduct(productId: String): LoadResult<ShopProduct> = apiCall {
        // A null reply is parsed as an empty object rather than failing at the cast.
        val data = api.get("/app/shop/products/$productId") as JSONObject? ?: JSONObject()
        ShopProduct.fromJson(data)
    }

    suspend fun getAddresses(): LoadResult<List<ShopAddress>> = apiCall {
        // Addresses are read from the reply's items array, and the cast is strict as in
        // getProducts.
        val data = api.get("/app/shop/addresses") as JSONObject
        JsonFields.optJSONObjectList(data, "items").map(ShopAddress::fromJson)
    }

    // Regions are fetched once and then served from the cache
    suspend fun fetchRegions(): LoadResult<JSONObject> = apiCall {
        // The labelled return leaves the apiCall block with the cached object, so no request is
        // made.
        regions?.let { return@apiCall it }
        // A null reply raises through error() and leaves the cache null, so the next call fetches
        // again.
        val data = api.get("/app/shop/regions") as JSONObject?
            ?: error("地区数据为空")
        regions = data
        data
    }

    suspend fun addAddress(input: JSONObject): LoadResult<ShopAddress> = apiCall {
        val data = api.postJson("/app/shop/addresses", input) as JSONObject? ?: JSONObject()
        ShopAddress.fromJson(data)
    }

    suspend fun updateAddress(addressId: String, input: JSONObject): LoadResult<ShopAddress> = apiCall {
        // Unlike addAddress, as? also turns a reply of any other type into an empty object.
        val data = api.put("/app/shop/addresses/$addressId", input) as? JSONObject ?: JSONObject()
        ShopAddress.fromJson(data)
    }

    suspend fun deleteAddress(addressId: String): LoadResult<Unit> = apiCall {
        // The reply is not read; only completion of the call matters.
        api.delete("/app/shop/addresses/$addressId")
    }

    suspend fun placeOrder(
        productId: String,
        quantity: Int,
        addressId: String?,
        idempotencyKey: String,
        voucherId: String?
    ): LoadResult<ShopOrder> = apiCall {
        val body = JSONObject()
            .put("product_id", productId)
            .put("quantity", quantity)
            .put("idempotency_key", idempotencyKey)
        // Voucher and address keys are added only when non-null, so they are left out instead of
        // being sent as JSON null.
        voucherId?.let { body.put("voucher_id", it) }
        addressId?.let { body.put("address_id", it) }

        val data = api.postJson("/app/shop/orders", body) as JSONObject? ?: JSONObject()
        val order = ShopOrder.parse(data)
        // A response without an order number is raised as an ApiException with code -1 instead
        // of being returned, so callers never receive an order lacking orderNo.
        if (order.orderNo.isNullOrBlank()) {
            throw ApiException(-1, "兑换结果不完整，请确认原兑换结果")
        }
        order
    }

    /**
     * Same arguments, same result as placeOrder.
     */
    suspend fun exchange(productId: String, quantity: Int, addressId: String?, idempotencyKey: String, voucherId: String?) = placeOrder(productId, quantity, addressId, idempotencyKey, voucherId)

    suspend fun getOrders(page: Int = 1, pageSize: Int = 20, status: String? = null): LoadResult<Page<ShopOrder>> = apiCall {
        val data = api.getWithParams(
            "/app/shop/orders",
            mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "status" to status
            )
        ) as JSONObject
        // Orders use ShopOrder.parse, where products use ShopProduct.fromJson.
        Page.fromJson(data, ShopOrder::parse)
    }

    suspend fun getOrder(orderId: String): LoadResult<ShopOrder> = apiCall {
        val data = api.get("/app/shop/orders/$orderId") as JSONObject? ?: JSONObject()
        ShopOrder.parse(data)
    }

    suspend fun cancelOrder(orderId: String): LoadResult<ShopOrder> = apiCall {
        // A missing or non-object reply is parsed as an empty object, and completeOrder does the
        // same.
        val data = api.post("/app/shop/orders/$orderId/cancel") as? JSONObject ?: JSONObject()
        ShopOrder.parse(data)
    }

    suspend fun completeOrder(orderId: String): LoadResult<ShopOrder> = apiCall {
        val data = api.post("/app/shop/orders/$orderId/complete") as? JSONObject ?: JSONObject()
        ShopOrder.parse(data)
    }

}
