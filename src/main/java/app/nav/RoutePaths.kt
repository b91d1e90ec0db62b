/*
 * Builds navigation route strings by appending the given value to a fixed path prefix, one
 * function per destination type.
 */
package app.nav

object RoutePaths {
    fun taskRoute(id: String): String = "task/$id"

    fun messageRoute(id: String): String = "message/$id"

    fun familyMemberRoute(id: String): String = "family/member/$id"

    fun bannerRoute(id: String): String = "banner/$id"

    fun giftVoucherRoute(id: String): String = "giftVoucher/$id"

    fun giftRoute(id: String): String = "gift/$id"

    fun shopProductRoute(id: String): String = "shopProduct/$id"

    /**
     * Takes an order number rather than an id, so orderNo "A1" yields "shopOrder/A1".
     */
    fun shopOrderRoute(orderNo: String): String = "shopOrder/$orderNo"

    fun feedbackRoute(id: String): String = "feedback/$id"

    fun articleRoute(id: String): String = "article/$id"

    fun enrollmentRoute(id: String): String = "enrollment/$id"
}
