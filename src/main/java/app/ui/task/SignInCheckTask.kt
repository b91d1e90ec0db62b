package app.ui.task

import app.model.BenefitType
import app.model.NavFilter

// Yields null when the filter does not include sign-in.
internal suspend fun SessionController.signInCheckTask(
            includeTypes: NavFilter
    ) =
            if (includeTypes.includes(BenefitType.SignIn)) container.signInRepository().getSignInStatus() else null
