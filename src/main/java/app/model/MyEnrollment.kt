/*
 * Parses one enrollment from JSON and maps its raw status code to a display label. The id and
 * status fall back to empty strings when their lookups yield null.
 */
package app.model

import org.json.JSONObject

data class MyEnrollment(val id: String, val status: String, val rejectReason: String?, val rewardAmount: Int?) {
    /** The review remark under the name the hall reads. */
    val remark: String? get() = rejectReason

    /**
     * An unknown or empty status never fails; it falls through to the generic "进行中" label.
     */
    val statusText: String
        get() = when (status) {
            "PENDING_REVIEW" -> "待报名审核"
            "ENROLLED" -> "报名资格有效"
            "ENROLLMENT_REJECTED" -> "报名未通过"
            "RETURNED" -> "待补充材料"
            "IN_PROGRESS" -> "执行中"
            "SUBMITTED" -> "已提交·等待验收"
            "APPROVED" -> "验收已通过"
            "REJECTED" -> "未通过"
            "CANCELED" -> "已取消"
            "EXPIRED" -> "已过期"
            "ABANDONED" -> "已放弃执行"
            else -> "进行中"
        }

    companion object {
        val factory = MyEnrollmentFactory()
    }

    class MyEnrollmentFactory {
        fun parse(json: JSONObject): MyEnrollment {
            val fields = JsonFields
            val id = fields.optStringLoose(json, "id") ?: ""
            val status = fields.optStringLoose(json, "status") ?: ""
            // The JSON key is "reason", not "reject_reason"; the reward amount stays null when the
            // lookup gives no integer.
            return MyEnrollment(id, status, fields.optNonBlankString(json, "reason"), fields.optInteger(json, "reward_amount"))
        }
    }
}
