package app.ui.task

import app.model.BenefitType
import app.model.NavFilter

// Yields null when the filter does not include tasks.
internal suspend fun SessionController.submitTaskIfTask(
            includeTypes: NavFilter
    ) =
            if (includeTypes.includes(BenefitType.Task)) {
                // Same query as submitTask: page one, no scenarioStatus, gated on Task.
                container.taskRepository().listExecutions(pageNumber = 1)
            } else null
