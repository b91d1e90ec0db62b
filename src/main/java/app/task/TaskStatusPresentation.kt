/*
 * The batch cards' status texts (an execution's status as the enrolments name it, a batch's claim
 * state) and the JSON read of a text that counts as absent when blank.
 */
package app.task

import app.model.JsonFields
import app.model.MyEnrollment
import org.json.JSONObject

object TaskStatusPresentation {
    fun executionStatusLabel(status: String): String = MyEnrollment("", status, null, null).statusText

    fun claimStateLabel(item: JSONObject): String = when (item.optString("claim_state")) {
        "full" -> "名额已满"
        "claimed" -> "已领取"
        "qualification_required" -> "报名通过后可领取"
        else -> "暂不可领取"
    }
}

fun JSONObject.optNonBlankString(key: String): String? = JsonFields.optNonBlankString(this, key)
