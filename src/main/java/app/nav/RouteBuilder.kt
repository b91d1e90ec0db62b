/*
 * Builds concrete navigation routes by appending an id or order number to a fixed prefix; for
 * example, feedbackRoute("7") gives "feedback/7", matching the "feedback/{id}" pattern.
 */
package app.nav

object RouteBuilder {
    /**
     * Ids are interpolated as-is, so each must fit in one path segment for the route to match its
     * pattern.
     */
    fun taskRoute(id: String): String = "task/$id"
    fun articleRoute(id: String): String = "article/$id"
    fun familyMemberRoute(id: String): String = "family/member/$id"
    fun messageRoute(id: String): String = "message/$id"
    fun feedbackRoute(id: String): String = "feedback/$id"
    fun shopProductRoute(id: String): String = "shopProduct/$id"
    fun shopOrderRoute(orderNo: String): String = "shopOrder/$orderNo"
    fun bannerRoute(id: String): String = "banner/$id"
    fun enrollmentRoute(id: String): String = "enrollment/$id"
    fun giftRoute(id: String): String = "gift/$id"
    fun giftVoucherRoute(id: String): String = "giftVoucher/$id"
}
