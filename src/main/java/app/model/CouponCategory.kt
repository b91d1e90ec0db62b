package app.model

/**
 * 优惠券分类：[key] 为标识，[label] 为展示名。
 */
data class CouponCategory(
    val key: String,
    val label: String,
) {
    // The task search reads a task type filter under these names.
    val id: String get() = key
    val name: String get() = label
    val value: String get() = key

    /**
     * Empty companion; it gives CouponCategory.Companion as a receiver for extension functions.
     */
    companion object
}

/** The gift day filters' name for a key and label option. */
typealias FilterOption = CouponCategory
