/*
 * Parses a family member's profile with a page of contribution records.
 */
package app.model

import org.json.JSONObject

/**
 * 家庭成员详情：成员资料与记录分页。
 */
data class FamilyMemberDetail(
    val member: FamilyMemberRow,
    val recordsVisible: Boolean,
    val historyComplete: Boolean,
    val records: Page<FamilyContribution>,
) {
    val isRecordsVisible: Boolean get() = recordsVisible
    val isHistoryComplete: Boolean get() = historyComplete

    companion object Parser {
        /**
         * A missing "member" makes getJSONObject throw. Defaults are recordsVisible false and
         * historyComplete true. A missing "records" passes null to Page.fromJson.
         */
        fun parse(json: JSONObject): FamilyMemberDetail = FamilyMemberDetail(
            member = FamilyMemberRow.parse(json.getJSONObject("member")),
            recordsVisible = JsonFields.getBoolean(json, "records_visible", false),
            historyComplete = JsonFields.getBoolean(json, "history_complete", true),
            records = Page.fromJson(json.optJSONObject("records")) { FamilyContribution.fromJson(it) },
        )
    }
}
