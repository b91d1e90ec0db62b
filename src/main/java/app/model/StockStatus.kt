/*
 * Whether a shop product can be exchanged with the user's coin balance, as worked out by
 * ShopProduct.stockStatus.
 */
package app.model

enum class StockStatus {
    AVAILABLE,
    SOLD_OUT,
    INSUFFICIENT,
    BALANCE_UNKNOWN,
}
