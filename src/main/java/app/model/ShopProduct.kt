/*
 * Holds one shop product read from JSON and decides whether it can be bought with a given coin
 * balance. fromJson fills absent fields with defaults, leaving only cover nullable, and
 * stockStatus combines soldOut, stock, productType and coinPrice with that balance.
 */
package app.model

import org.json.JSONObject

/**
 * 商城商品。
 */
data class ShopProduct(
    val id: String,
    val title: String,
    val cover: String?,
    val images: List<String>,
    val description: String,
    val detail: String,
    val productType: String,      // "PHYSICAL" | "VIRTUAL"
    val coinPrice: Int,
    val marketPrice: Int,
    val blockedProvinces: List<String>,
    val stock: Int,
    val salesCount: Int,
    val recommended: Boolean,
    val soldOut: Boolean,
) {
    /**
     * Only the exact value VIRTUAL counts as virtual; anything else, including the PHYSICAL
     * default, is treated as physical.
     */
    val isVirtual: Boolean get() = productType == "VIRTUAL"
    val isSoldOut: Boolean get() = soldOut
    val isRecommended: Boolean get() = recommended
    val price: Int get() = coinPrice
    val typeLabel: String get() = if (isVirtual) "虚拟" else "实物"

    /** [balance] 为 null 时返回 [StockStatus.BALANCE_UNKNOWN]，不把余额缺失当成 0 处理。 */
    fun stockStatus(balance: Int?): StockStatus = when {
        // Stock is checked before balance, so SOLD_OUT wins even when the balance is unknown;
        // virtual items ignore stock.
        soldOut || (!isVirtual && stock <= 0) -> StockStatus.SOLD_OUT
        balance == null -> StockStatus.BALANCE_UNKNOWN
        // A price of 100 with a balance of 100 is AVAILABLE, since only a strictly smaller balance
        // fails.
        balance < coinPrice -> StockStatus.INSUFFICIENT
        else -> StockStatus.AVAILABLE
    }

    companion object {
        fun fromJson(json: JSONObject): ShopProduct = with(JsonFields) {
            ShopProduct(
                id = optStringLoose(json, "id") ?: "",
                title = optNonBlankString(json, "title") ?: "商品",
                cover = optNonBlankString(json, "cover"),
                images = optStringList(json, "images"),
                description = optStringLoose(json, "description").orEmpty(),
                detail = optStringLoose(json, "detail").orEmpty(),
                productType = optStringLoose(json, "product_type") ?: "PHYSICAL",
                coinPrice = getInt(json, "coin_price", 0),
                marketPrice = getInt(json, "market_price", 0),
                blockedProvinces = optStringList(json, "blocked_provinces"),
                stock = getInt(json, "stock", 0),
                salesCount = getInt(json, "sales_count", 0),
                recommended = getBoolean(json, "recommended", false),
                soldOut = getBoolean(json, "sold_out", false),
            )
        }
    }
}
