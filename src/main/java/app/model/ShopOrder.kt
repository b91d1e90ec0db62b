/*
 * Models a shop order decoded from JSON and derives display flags and Chinese status texts from
 * the status code, the product's isVirtual flag and the voucher. parse reads the nested product,
 * address and voucher objects and fills in defaults. The computed properties then read only the
 * stored fields, so an order's texts never change after parsing. Status codes other than PENDING,
 * CONFIRMED, SHIPPED, DONE, CANCELED and REFUNDED get a generic label and an empty description.
 */
package app.model

import app.config.CurrencyUnit
import org.json.JSONObject

/**
 * 商店订单
 */
data class ShopOrder(
    val id: String,
    val orderNo: String,
    val product: ShopOrderProduct,
    val quantity: Int,
    val coinAmount: Int,
    val address: ShopAddress?,
    val status: String,
    val logisticsNo: String,
    val deliveryContent: String,
    val adminNote: String,
    val createdAt: String?,
    val confirmedAt: String?,
    val shippedAt: String?,
    val completedAt: String?,
    val refundedAt: String?,
    val logisticsCompany: String,
    val voucherId: String?,
    val voucherName: String?
) {
    val isPending: Boolean
        get() = status == "PENDING"

    /**
     * Only physical orders in SHIPPED count here; a virtual product never waits for receipt, even
     * when its status is SHIPPED.
     */
    val isAwaitingReceipt: Boolean
        get() = status == "SHIPPED" && !product.isVirtual

    /**
     * A physical order shows shipment info once it is SHIPPED or DONE, or earlier if a company,
     * number or shippedAt is already set. Virtual orders never show it.
     */
    val hasShipmentInfo: Boolean
        get() = !product.isVirtual && (
            status == "SHIPPED" ||
                status == "DONE" ||
                logisticsCompany.isNotBlank() ||
                logisticsNo.isNotBlank() ||
                shippedAt != null
            )

    val logisticsSummary: String
        get() {
            // The placeholder is never blank, so the filter can only drop an empty logisticsNo.
            // For example, a blank company with number SF123 gives "快递公司未录入 · SF123", while an
            // empty number leaves only the company text.
            val company = if (logisticsCompany.isBlank()) "快递公司未录入" else logisticsCompany
            return listOf(company, logisticsNo)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        }

    /**
     * CONFIRMED wording splits on isVirtual, and any unmatched code, including a lowercase one,
     * falls to the last branch.
     */
    val statusLabel: String
        get() = when (status) {
            "PENDING" -> "待确认"
            "CONFIRMED" -> if (product.isVirtual) "待交付" else "待发货"
            "SHIPPED" -> "已发货"
            "DONE" -> "已完成"
            "CANCELED" -> "已取消"
            "REFUNDED" -> "已退回"
            else -> "处理中"
        }

    /**
     * Payment and refund wording depends on voucherId, while delivery wording depends on
     * product.isVirtual; unknown statuses give an empty string.
     */
    val statusDescription: String
        get() = when (status) {
            "PENDING" -> if (voucherId != null) "礼品券已支付，等待商家确认" else "已扣除${CurrencyUnit.symbol()}，等待商家确认"
            "CONFIRMED" -> if (product.isVirtual) "等待发放" else "等待发货"
            "SHIPPED" -> "已发出，收到后请确认收货"
            "DONE" -> if (product.isVirtual) "已交付" else "交易完成"
            "CANCELED" -> if (voucherId != null) "已取消，原券已归还（过期券仍不可用）" else "已取消，${CurrencyUnit.symbol()}已退回余额"
            "REFUNDED" -> if (voucherId != null) "商家已退回，原券已归还（过期券仍不可用）" else "商家已退回，${CurrencyUnit.symbol()}已退回余额"
            else -> ""
        }

    companion object {
        /**
         * Missing text fields become empty strings, status defaults to PENDING, quantity to 1 and
         * coinAmount to 0. Timestamps and voucherId come from the non-blank reader and may be
         * null.
         */
        fun parse(json: JSONObject): ShopOrder {
            val productJson = JsonFields.optJSONObject(json, "product")
            val addressJson = JsonFields.optJSONObject(json, "address")
            // voucherName is read from this nested object, while the status texts only check the
            // top-level voucher_id.
            val voucherJson = JsonFields.optJSONObject(json, "voucher")

            return ShopOrder(
                id = JsonFields.optStringLoose(json, "id") ?: "",
                orderNo = JsonFields.optStringLoose(json, "order_no") ?: "",
                product = ShopOrderProduct.parse(productJson),
                quantity = JsonFields.getInt(json, "quantity", 1),
                coinAmount = JsonFields.getInt(json, "coin_amount", 0),
                address = addressJson?.let { ShopAddress.fromJson(it) },
                status = JsonFields.optStringLoose(json, "status") ?: "PENDING",
                logisticsNo = JsonFields.optStringLoose(json, "logistics_no") ?: "",
                deliveryContent = JsonFields.optStringLoose(json, "delivery_content") ?: "",
                adminNote = JsonFields.optStringLoose(json, "admin_note") ?: "",
                createdAt = JsonFields.optNonBlankString(json, "created_at"),
                confirmedAt = JsonFields.optNonBlankString(json, "confirmed_at"),
                shippedAt = JsonFields.optNonBlankString(json, "shipped_at"),
                completedAt = JsonFields.optNonBlankString(json, "completed_at"),
                refundedAt = JsonFields.optNonBlankString(json, "refunded_at"),
                logisticsCompany = JsonFields.optStringLoose(json, "logistics_company") ?: "",
                voucherId = JsonFields.optNonBlankString(json, "voucher_id"),
                voucherName = JsonFields.optNonBlankString(voucherJson, "name")
            )
        }
    }
}
