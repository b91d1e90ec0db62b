/*
 * Turns one task from server JSON into an immutable model and derives the text that task screens
 * show. TaskItemParser.parse reads each field through JsonFields helpers or org.json's opt calls,
 * filling a default where a field is missing or blank. Computed properties then build labels from
 * enrollState, admissionMode and enrollment. A run of alias getters re-exposes the same fields
 * under the names the hall card and the detail screen read, so one stored field can feed several
 * views.
 */
package app.model

import org.json.JSONObject

data class TaskItem(
    val id: String,
    val title: String,
    val description: String?,
    val rewardMode: String,
    val rewardAmount: Int,
    val rewardMaxAmount: Int?,
    val enrollStartAt: String?,
    val enrollEndAt: String?,
    val pinned: Boolean,
    val enrollState: String,
    val enrollment: MyEnrollment?,
    val providerLandingUrl: String?,
    val requirements: List<TaskRequirement>,
    val enrollmentForm: List<TaskEnrollmentField>,
    val acceptanceMode: String,
    val versionId: String?,
    val admissionMode: String,
    val taskType: String,
    val typeConfig: Map<String, String>,
    val reviewHours: Int?,
    val issueDeadline: String?,
    val taskTypeName: String,
    val platform: String,
    val participationPolicy: String,
    val typeSummary: List<Pair<String, String>>,
    val acceptanceStandard: String,
    val signupRequirements: String,
    val issueId: String?,
    val privacyRetentionDays: Int?,
    val canApply: Boolean
) {
    /**
     * Passes taskType and the "action" entry of typeConfig to TaskTitles.taskTitle; that entry is
     * null when the key is absent or was JSON null, since parse drops null values.
     */
    val actionText: String
        get() = TaskTitles.taskTitle(taskType, typeConfig["action"])

    // The hall's card reads these under other names.
    val name: String get() = title
    /**
     * Several aliases share a source: verifyMode and deliveryMode both return acceptanceMode, and
     * enrollDeadline and endTime both return enrollEndAt, so changing how one field is parsed
     * changes every alias built on it.
     */
    val verifyMode: String get() = acceptanceMode
    val enrollMode: String get() = admissionMode
    val batchDeadline: String? get() = issueDeadline
    val currentBatch: String? get() = issueId
    val enrollDeadline: String? get() = enrollEndAt
    val startTime: String? get() = enrollStartAt
    val endTime: String? get() = enrollEndAt

    // The detail reads these under other names.
    val periodId: String? get() = issueId
    val acceptanceCriteria: String get() = acceptanceStandard
    val displayStatus: String get() = enrollState
    val statusLabel: String get() = statusText
    val sponsor: String get() = platform
    val category: String get() = taskTypeName
    /**
     * rewardMin is 0 when reward_amount is missing, because parse defaults it to 0; rewardMax
     * stays null when no maximum was sent.
     */
    val rewardMin: Int get() = rewardAmount
    val rewardMax: Int? get() = rewardMaxAmount
    val participationLimit: String get() = participationPolicy
    val eligibility: String get() = signupRequirements
    val deliveryMode: String get() = acceptanceMode
    val materials: List<TaskRequirement> get() = requirements
    val enrollStart: String? get() = enrollStartAt

    /** The reward as the card shows it: the amount, or its range when a maximum is set. */
    val rewardText: String get() = formatRange(rewardAmount, rewardMaxAmount)

    /**
     * Maps enroll_state to a label. "available" splits on admissionMode: exactly "DIRECT" gives
     * the claim label, and anything else gives the sign-up label. "enrolled" shows the
     * pending-review label only when enrollment.status is "PENDING_REVIEW", so a null enrollment
     * gives "资格有效". An unknown state, including the empty string parse stores when the key is
     * missing, falls to the last branch.
     */
    val statusText: String
        get() = when (enrollState) {
            "available" -> if (admissionMode == "DIRECT") "可领取" else "可报名"
            "enrolled" -> if (enrollment?.status == "PENDING_REVIEW") "待报名审核" else "资格有效"
            "full" -> "名额已满"
            "not_started" -> "未开始"
            "not_published" -> "已下架"
            "finished" -> "已结束"
            "rewarded" -> "已发奖"
            "rejected" -> "未通过"
            "unavailable" -> "暂无可用批次"
            else -> "暂不可报名"
        }

    /**
     * Because parse defaults admissionMode to "DIRECT" when the key is absent, a task that sends
     * no admission_mode shows the direct-claim button.
     */
    val enrollButtonText: String
        get() = if (admissionMode == "DIRECT") "直接领取" else "报名审核"

    companion object TaskItemParser {
        fun parse(json: JSONObject): TaskItem {
            // Requirements default to an empty list when the array is absent, assuming
            // JsonFields.optJSONObjectList returns empty for a missing key.
            val requirements = JsonFields.optJSONObjectList(json, "requirements").map { item ->
                TaskRequirement.fromJson(item)
            }

            // Form fields come from the top-level "enrollment" object, the same one
            // buildAudienceSummary reads. That object is separate from "my_enrollment", which is
            // what becomes the enrollment property.
            val enrollmentForm = JsonFields.optJSONObjectList(json.optJSONObject("enrollment"), "fields")
                .map { field ->
                    TaskEnrollmentField.parse(field)
                }

            // Defaults to note: a blank reward_mode becomes "FIXED", and a missing acceptance
            // object gives mode "MANUAL". optInt returns 0 for a missing review_hours, so takeIf
            // turns 0 or any negative value into null. typeConfig skips keys holding JSON null so
            // that they read as absent.
            return TaskItem(
                id = JsonFields.optStringLoose(json, "id").orEmpty(),
                privacyRetentionDays = JsonFields.optInteger(json, "privacy_retention_days"),
                title = JsonFields.optStringLoose(json, "title").orEmpty(),
                description = JsonFields.optNonBlankString(json, "description"),
                rewardMode = JsonFields.optStringLoose(json, "reward_mode")?.takeIf { it.isNotBlank() } ?: "FIXED",
                rewardAmount = JsonFields.getInt(json, "reward_amount", 0),
                rewardMaxAmount = JsonFields.optInteger(json, "reward_max_amount"),
                enrollStartAt = JsonFields.optNonBlankString(json, "enroll_start_at"),
                enrollEndAt = JsonFields.optNonBlankString(json, "enroll_end_at"),
                pinned = JsonFields.getBoolean(json, "pinned", false),
                enrollState = JsonFields.optStringLoose(json, "enroll_state") ?: "",
                enrollment = JsonFields.optJSONObject(json, "my_enrollment")?.let { MyEnrollment.factory.parse(it) },
                providerLandingUrl = JsonFields.optNonBlankString(json, "execution_url"),
                requirements = requirements,
                enrollmentForm = enrollmentForm,
                acceptanceMode = json.optJSONObject("acceptance")
                    ?.optString("mode", "MANUAL") ?: "MANUAL",
                versionId = JsonFields.optNonBlankString(json, "version_id"),
                admissionMode = json.optString("admission_mode", "DIRECT"),
                taskType = json.optString("task_type"),
                typeConfig = json.optJSONObject("type_config")
                    ?.let { config ->
                        config.keys()
                            .asSequence()
                            .filter { key -> !config.isNull(key) }
                            .associateWith { key -> config.getString(key) }
                    }
                    ?: emptyMap(),
                reviewHours = json.optJSONObject("acceptance")
                    ?.optInt("review_hours")
                    ?.takeIf { it > 0 },
                issueDeadline = JsonFields.optNonBlankString(json, "issue_deadline"),
                taskTypeName = json.optString("task_type_name"),
                platform = json.optString("platform"),
                participationPolicy = json.optString("participation_policy"),
                typeSummary = JsonFields.optJSONObjectList(json, "type_summary").map { entry ->
                    entry.optString("label") to entry.optString("value")
                },
                acceptanceStandard = json.optJSONObject("acceptance")
                    ?.optString("standard").orEmpty(),
                signupRequirements = buildAudienceSummary(json),
                issueId = JsonFields.optNonBlankString(json, "issue_id"),
                canApply = json.optBoolean("can_enroll", false)
            )
        }

        /**
         * The WeChat-login label is always first. The real-name label is added only when
         * enrollment.require_realname is true, and every audience_summary string follows. For
         * example, require_realname true with audience_summary ["A"] gives "需微信登录 · 需实名认证 · A".
         * When there is no enrollment object, the result is only the login label plus any audience
         * entries.
         */
        fun buildAudienceSummary(json: JSONObject): String {
            val enrollment = json.optJSONObject("enrollment")
            return buildList {
                add("需微信登录")
                if (enrollment?.optBoolean("require_realname") == true) {
                    add("需实名认证")
                }
                addAll(JsonFields.optStringList(json, "audience_summary"))
            }.joinToString(" · ")
        }
    }
}
