/*
 * Holds a shop delivery address read from a JSON object: each text field falls back to an empty
 * string when missing, and isDefault falls back to false.
 */
package app.model

import org.json.JSONObject

/**
 * @brief 商城收货地址。
 */
data class ShopAddress(
    val id: String,
    val receiver: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    val isDefault: Boolean
) {
    /**
     * Blank parts are dropped and the rest joined with no separator, so province "A", blank city,
     * district "B" and detail "C" give "ABC".
     */
    fun fullAddress(): String = listOf(province, city, district, detail).filterNot { it.isBlank() }.joinToString("")

    companion object {
        fun fromJson(json: JSONObject): ShopAddress = ShopAddress(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            receiver = JsonFields.optStringLoose(json, "receiver").orEmpty(),
            phone = JsonFields.optStringLoose(json, "phone").orEmpty(),
            province = JsonFields.optStringLoose(json, "province").orEmpty(),
            city = JsonFields.optStringLoose(json, "city").orEmpty(),
            district = JsonFields.optStringLoose(json, "district").orEmpty(),
            detail = JsonFields.optStringLoose(json, "detail").orEmpty(),
            isDefault = JsonFields.getBoolean(json, "is_default", false)
        )
    }
}
