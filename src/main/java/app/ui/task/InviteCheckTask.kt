package app.ui.task

import app.model.BenefitType
import app.model.NavFilter

// Yields null when the filter does not include invites.
internal suspend fun SessionController.inviteCheckTask(
            includeTypes: NavFilter
    ) =
            if (includeTypes.includes(BenefitType.Invite)) {
                // Gated version of pollTask; callers must handle the null result.
                container.inviteRepository().getInviteMe()
            } else null
