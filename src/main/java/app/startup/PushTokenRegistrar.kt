/*
 * The notification side of the app: it decides when to ask for the notification permission. On
 * resume, while notifications are off and the user was never asked, it raises a primer request;
 * confirming the primer lets MainActivity ask the system, dismissing it stops asking. Links that
 * opened the app from a notification are kept for the screens that handle them.
 */
package app.startup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PushTokenRegistrar(private val context: Context) {
    /** What the primer dialog asks for. */
    data class PermissionRequest(val title: String, val message: String)

    private val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
    private val requestState = MutableStateFlow<PermissionRequest?>(null)
    private val primerPrompted = MutableStateFlow(false)
    private val linkState = MutableStateFlow<Uri?>(null)

    val request: StateFlow<PermissionRequest?> = requestState

    /** The last link a notification opened the app with. */
    val openedLink: StateFlow<Uri?> = linkState

    fun primerPromptFlow(): StateFlow<Boolean> = primerPrompted

    fun shouldRequestPermission(): Boolean = !prefs.getBoolean("permission_requested", false)

    fun markPermissionRequested() {
        prefs.edit().putBoolean("permission_requested", true).apply()
    }

    fun handleUri(uri: Uri) {
        linkState.value = uri
    }

    fun onResume() {
        if (shouldRequestPermission() && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            requestState.value = PermissionRequest("开启通知", "开启通知后，奖励到账和活动提醒会第一时间告诉你")
        }
    }

    fun onPause() {
        requestState.value = null
    }

    fun confirm() {
        requestState.value = null
        primerPrompted.value = true
    }

    fun dismiss() {
        requestState.value = null
        markPermissionRequested()
    }

    fun openSettings() {
        requestState.value = null
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
