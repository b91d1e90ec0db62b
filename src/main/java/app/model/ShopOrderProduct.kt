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
            id = json.optNonBlankString("id"),
            title = json.optNonBlankString("title") ?: "商品",
            cover = json.optNonBlankString("cover"),
            coinPrice = json.getInt("coin_price", 0),
            productType = json.optStringLoose("product_type") ?: "PHYSICAL",
        )
    }
}
