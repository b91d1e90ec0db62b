/*
 * Reads an order's product object, which may be null, into display fields, with fixed fallbacks
 * for title and productType. isVirtual compares productType to VIRTUAL exactly, so any other
 * string, including a lowercase one, counts as physical.
 */
package app.model

import app.model.JsonFields.getInt
import app.model.JsonFields.optNonBlankString
import app.model.JsonFields.optStringLoose
import org.json.JSONObject

/**
 * 订单中的商品信息。[productType] 为 `VIRTUAL` 或 `PHYSICAL`（缺省）；
 * [title] 缺失时为 `"商品"`，[coinPrice] 缺失时为 0。
 */
data class ShopOrderProduct(
    val id: String?,
    val title: String,
    val cover: String?,
    val coinPrice: Int,
    val productType: String,
) {
    /** 是否虚拟商品。 */
    val isVirtual: Boolean get() = productType == "VIRTUAL"

    companion object {
        fun parse(json: JSONObject?): ShopOrderProduct = ShopOrderProduct(
            id = optNonBlankString(json, "id"),
            title = optNonBlankString(json, "title") ?: "商品",
            cover = optNonBlankString(json, "cover"),
            coinPrice = getInt(json, "coin_price", 0),
            productType = optStringLoose(json, "product_type") ?: "PHYSICAL",
        )
    }
}
