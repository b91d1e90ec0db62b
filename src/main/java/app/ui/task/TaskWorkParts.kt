/*
 * Readers TaskWorkContent uses on a raw enrolment: its status label (the one MyEnrollment gives)
 * and the objects of one of its arrays.
 */
package app.ui.task

import app.model.JsonFields
import app.model.MyEnrollment
import org.json.JSONObject

internal fun parseStatusLabel(status: String): String = MyEnrollment("", status, null, null).statusText

internal fun JSONObject.parseJsonList(key: String): List<JSONObject> = JsonFields.optJSONObjectList(this, key)
