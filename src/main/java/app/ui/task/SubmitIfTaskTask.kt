package app.ui.task

import app.model.BenefitType
import app.model.NavFilter

// Yields null when the filter does not include tasks.
internal suspend fun SessionController.submitIfTaskTask(
            includeTypes: NavFilter
    ) =
            if (includeTypes.includes(BenefitType.Task)) {
                // Same query as inviteLoopTask, but skipped unless the filter includes
                // BenefitType.Task.
                container.taskRepository().listExecutions(pageNumber = 1, scenarioStatus = "SUBMITTED")
            } else null
