package app.model

/**
 * 优惠券分类：[key] 为标识，[label] 为展示名。
 */
data class CouponCategory(
    val key: String,
    val label: String,
) {
    /**
     * Empty companion; it gives CouponCategory.Companion as a receiver for extension functions.
     */
    companion object
}
