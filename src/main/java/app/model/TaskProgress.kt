/*
 * Parses one task progress object from the server into an immutable snapshot and derives display
 * labels from it. fromJson reads top-level progress fields and the nested definition object for
 * the type, description, type config action and reward amount. It also reads lists for
 * requirements, submissions with their evidence, rewards and appeals, then passes every value to
 * the constructor in one call. actionLabel and statusText are computed on each read from the
 * stored taskType, interactionAction, status and reviewRequired, so they never go stale.
 */
package app.model

import org.json.JSONObject

data class TaskProgress(
    val title: String,
    val instruction: String,
    val status: String,
    val startAt: String?,
    val submitDeadline: String?,
    val providerResult: String?,
    val rejectReason: String?,
    val rewardedAmount: Int?,
    val rewardAmount: Int,
    val requirements: List<TaskRequirement>,
    val submissions: List<TaskEvidenceSubmission>,
    val canSubmit: Boolean,
    val reviewRequired: Boolean,
    val canAbandon: Boolean,
    val canAppeal: Boolean,
    val rewardStatus: String?,
    val confirmedRewardAmount: Int?,
    val rewardError: String?,
    val appeals: List<TaskAppeal>,
    val taskType: String,
    val interactionAction: String?,
    val executionUrl: String?,
    val typeSummary: List<Pair<String, String>>,
    val taskDefinition: TaskItem?,
    val id: String = ""
) {
    /**
     * Delegates to TaskTitles with the definition's task type and type config action; a response
     * without a definition passes an empty type and a null action.
     */
    val actionLabel: String
        get() = TaskTitles.taskTitle(taskType, interactionAction)
    /**
     * IN_PROGRESS splits on reviewRequired, and any unlisted value falls to the else label,
     * including the PENDING default that fromJson assigns when status is absent.
     */
    val statusText: String
        get() = when (status) {
            "APPROVED" -> "已通过"
            "REJECTED" -> "未通过"
            "RETURNED" -> "待补交"
            "SUBMITTED" -> "等待验收"
            "IN_PROGRESS" -> if (reviewRequired) "待平台复核" else "执行中"
            "ABANDONED" -> "已放弃"
            "CANCELED" -> "已取消"
            "EXPIRED" -> "已过期"
            else -> "待执行"
        }

    companion object {
        /**
         * The definition object is optional; when it is missing, every value read from it falls
         * back: empty type, empty instruction, null action, zero reward and null taskDefinition.
         */
        fun fromJson(json: JSONObject): TaskProgress {
            val progressCanSubmit = json.optBoolean("can_submit", false)
            // optString returns an empty string rather than null, so the elvis default on the next
            // line only applies when definition itself is absent.
            val optDefType = json.optJSONObject("definition")?.optString("task_type")
            val defTaskType = optDefType ?: ""
            val optDefTypeConfig = json.optJSONObject("definition")?.optJSONObject("type_config")
            val interactionAction = JsonFields.optNonBlankString(optDefTypeConfig, "action")
            val execUrl = JsonFields.optNonBlankString(json, "execution_url")
            val optDefJson = json.optJSONObject("definition")
            val taskDefinition = if (optDefJson != null) TaskItem.parse(optDefJson) else null
            val typeSummary = JsonFields.optJSONObjectList(json, "type_summary").map { it.optString("label") to it.optString("value") }
            val progressReviewRequired = json.optBoolean("review_required")
            val progressCanAbandon = json.optBoolean("can_abandon")
            val progressCanAppeal = json.optBoolean("can_appeal")
            // Status, confirmed amount and error all come from the first rewards entry, whatever
            // its status; optInt yields 0 for a missing amount, while an empty or absent rewards
            // list leaves all three null.
            val firstReward = JsonFields.optJSONObjectList(json, "rewards").firstOrNull()
            val progressRewardStatus = firstReward?.optString("status")
            val progressConfirmedRewardAmount = firstReward?.optInt("amount")
            val progressRewardError = firstReward?.let { JsonFields.optNonBlankString(it, "last_error") }
            val progressAppeals = JsonFields.optJSONObjectList(json, "appeals").map {
                // getString throws when id, status or reason is missing, which aborts the whole
                // parse; only resolution may be absent.
                TaskAppeal(it.getString("id"), it.getString("status"), it.getString("reason"), JsonFields.optNonBlankString(it, "resolution"))
            }
            val progressTitle = JsonFields.optStringLoose(json, "title") ?: ""
            val optDescription = json.optJSONObject("definition")?.optString("description")
            val progressInstruction = optDescription ?: ""
            val progressStatus = JsonFields.optStringLoose(json, "status") ?: "PENDING"
            val progressStartAt = JsonFields.optNonBlankString(json, "starts_at")
            val progressSubmitDeadline = JsonFields.optNonBlankString(json, "deadline")
            val progressProviderResult = JsonFields.optNonBlankString(json, "provider_result")
            val progressRejectReason = JsonFields.optNonBlankString(json, "reason")
            // This is a separate search for the first entry whose status is PAID. With rewards
            // [PENDING amount 30, PAID paid_amount 30], rewardStatus is PENDING while
            // rewardedAmount is 30.
            val completedReward = JsonFields.optJSONObjectList(json, "rewards").firstOrNull { it.optString("status") == "PAID" }
            val progressRewardedAmount = completedReward?.let { JsonFields.optInteger(it, "paid_amount") }
            val progressRewardAmount = JsonFields.getInt(json.optJSONObject("definition"), "reward_amount", 0)
            // min_count and max_count each default to 1, so a requirement without counts expects
            // exactly one item.
            val progressRequirements = JsonFields.optJSONObjectList(json, "requirements").map {
                    TaskRequirement(
                        code = JsonFields.optStringLoose(it, "code") ?: "",
                        title = JsonFields.optStringLoose(it, "title") ?: "",
                        instruction = JsonFields.optStringLoose(it, "instruction") ?: "",
                        kind = JsonFields.optStringLoose(it, "kind") ?: "",
                        exampleUrl = JsonFields.optNonBlankString(it, "example_url"),
                        minCount = JsonFields.getInt(it, "min_count", 1),
                        maxCount = JsonFields.getInt(it, "max_count", 1)
                    )
            }
            val progressSubmissions = JsonFields.optJSONObjectList(json, "submissions").map {
                    TaskEvidenceSubmission(
                        id = (JsonFields.optStringLoose(it, "id") ?: ""),
                        version = JsonFields.getInt(it, "version", 1),
                        status = JsonFields.optStringLoose(it, "status") ?: "",
                        reason = JsonFields.optNonBlankString(it, "review_reason"),
                        evidence = JsonFields.optJSONObjectList(it, "evidence").map {
                                // Each image id becomes an image whose second value is the id
                                // prefixed with private:, so id a1 gives private:a1; a missing
                                // image_ids array gives an empty list.
                                item ->
                            TaskEvidenceValue(
                                code = JsonFields.optStringLoose(item, "requirement_code") ?: "",
                                text = JsonFields.optNonBlankString(item, "text"),
                                images = item.optJSONArray("image_ids")?.let { array ->
                                    (0 until array.length())
                                        .map { index ->
                                            TaskEvidenceImage(array.getString(index), "private:" + array.getString(index))
                                        }
                                } ?: emptyList()
                            )
                        },
                        reviewOverdue = it.optBoolean("review_overdue"),
                        submittedAt = JsonFields.optNonBlankString(it, "submitted_at"),
                        reviewedAt = JsonFields.optNonBlankString(it, "reviewed_at")
                    )
            }
            // Construction runs only after every list has been parsed, so an exception above
            // leaves no partially built object.
            return TaskProgress(
                title = progressTitle,
                instruction = progressInstruction,
                status = progressStatus,
                startAt = progressStartAt,
                submitDeadline = progressSubmitDeadline,
                providerResult = progressProviderResult,
                rejectReason = progressRejectReason,
                rewardedAmount = progressRewardedAmount,
                rewardAmount = progressRewardAmount,
                requirements = progressRequirements,
                submissions = progressSubmissions,
                canSubmit = progressCanSubmit,
                reviewRequired = progressReviewRequired,
                canAbandon = progressCanAbandon,
                canAppeal = progressCanAppeal,
                rewardStatus = progressRewardStatus,
                confirmedRewardAmount = progressConfirmedRewardAmount,
                rewardError = progressRewardError,
                appeals = progressAppeals,
                taskType = defTaskType,
                interactionAction = interactionAction,
                executionUrl = execUrl,
                typeSummary = typeSummary,
                taskDefinition = taskDefinition,
                id = JsonFields.optStringLoose(json, "id") ?: ""
            )
        }
    }
}
