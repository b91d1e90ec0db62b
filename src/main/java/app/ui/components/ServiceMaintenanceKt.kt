/*
 * Shows a blocking dialog whenever the client's maintenance flow holds a status, letting the user
 * retry the connection or exit. Retrying requests the service status endpoint; on success the host
 * calls onRestored only if the flow has become null by then, and on failure a mapped error line
 * appears below the status message. A local checking flag disables the retry button and shows its
 * loading state while the request runs.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.net.ApiCall
import app.net.ApiClient
import app.net.ErrorMessages
import app.startup.LoadResult
import kotlinx.coroutines.launch

@Composable
fun ServiceMaintenanceHost(
    api: ApiClient,
    onRestored: () -> Unit,
    onExit: () -> Unit,
) {
    val statusState = api.maintenanceFlow.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(value = false) }
    val errorMessage = remember { mutableStateOf<String?>(value = null) }
    // A null status composes nothing, so the dialog vanishes as soon as the flow clears.
    val status = statusState.value ?: return
    AppDialog(
        title = status.title,
        content = {
            AppText(status.message)
            errorMessage.value?.let { AppText(it) }
        },
        actions = {
            AppBlockButton(
                text = "重新连接",
                onClick = {
                    checking.value = true
                    errorMessage.value = null
                    scope.launch {
                        // The finally block resets checking even if the call throws or the scope
                        // is cancelled, so the button never stays disabled.
                        try {
                            when (val result = ApiCall.call { api.get("/app/service/status") }) {
                                is LoadResult.Success -> {
                                    // Leave only once the status check has cleared the maintenance state.
                                    if (api.maintenanceFlow.value == null) onRestored()
                                }
                                is LoadResult.Failure -> {
                                    // This error stays visible until the next retry tap clears it.
                                    errorMessage.value = ErrorMessages.format(result.error)
                                }
                            }
                        } finally {
                            checking.value = false
                        }
                    }
                },
                enabled = !checking.value,
                loading = checking.value,
            )
            AppBlockButton(
                text = "退出应用",
                onClick = onExit,
                style = ButtonStyle.Quiet,
            )
        },
    )
}
