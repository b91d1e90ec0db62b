/*
 * Requests the "available" tab's task list, taking the sort order and page token from the UI
 * config's Task entry.
 */
package app.ui.task

import app.model.ProfileField
import app.model.ResourceBundle

/**
 * uiConfig() is cast to ResourceBundle twice, so any other runtime type throws ClassCastException.
 */
internal suspend fun SessionController.availableReportTask(
            totalRecords: Int
    ) =
        container.taskRepository().listTasks(
                tabKey = "available",
                totalRecords = totalRecords,
                sortBy = (uiConfig() as ResourceBundle).entry(ProfileField.Task).sortBy(),
                statusSeq = getState().statusSeq(),
                pageToken = (uiConfig() as ResourceBundle).entry(ProfileField.Task).pageToken(),
            )
