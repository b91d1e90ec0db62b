/*
 * The pieces AppNav puts around the graph: the account status watch, the offline banner, the
 * content frame, the update dialog and the notification primer.
 */
package app.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import app.startup.AppContainer
import app.startup.PushTokenRegistrar
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.FloatStateHolder
import app.ui.components.StateMapHolder
import app.ui.components.NotifyState
import app.ui.theme.AppTheme
import app.update.UpdateManager
import app.update.UpdatePhase
import kotlinx.coroutines.launch

/** The current page's scroll signal: how far its content has been pushed up. */
internal val LocalPageSignals = staticCompositionLocalOf { FloatStateHolder() }

/** False while the device has no network. */
internal val LocalIsOnline = staticCompositionLocalOf { true }

/** Per-page state of overlays drawn above the graph. */
internal val LocalOverlayHost = staticCompositionLocalOf { StateMapHolder() }

/**
 * While the signed-in account is in good standing, its profile is read again each time the app
 * comes back, so a block or deletion on the server is seen.
 */
@Composable
internal fun AccountStatusWatcher(container: AppContainer, entry: NavBackStackEntry?, active: Boolean) {
    val scope = rememberCoroutineScope()
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (active && entry?.destination?.route != "splash") {
            scope.launch { container.sessionService.syncProfile() }
        }
    }
}

@Composable
internal fun OfflineBanner() {
    Box(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.warning)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("app-nav.offline-banner"),
    ) {
        AppText("网络不可用，请检查网络设置", color = AppTheme.colors.onEmphasis, style = AppTheme.type.cap)
    }
}

@Composable
internal fun ContentContainer(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier, content = content)
}

/**
 * The update dialog: a forced update cannot be closed, only updated or left by closing the app;
 * an optional one can be put off. A forced check that failed offers a retry or a restart.
 */
@Composable
internal fun UpgradeGate(updates: UpdateManager, onRestart: () -> Unit, onFinish: () -> Unit) {
    val prompt by updates.stateView.collectAsStateWithLifecycle()
    val current = prompt ?: return
    val version = current.version
    val title = when (current.phase) {
        UpdatePhase.CHECKING -> "正在检查更新"
        UpdatePhase.CHECK_FAILED -> "检查更新失败"
        else -> "发现新版本 ${version?.versionName.orEmpty()}"
    }
    AppDialog(
        title,
        {
            version?.releaseNoteLines?.forEach { AppText(it, style = AppTheme.type.body) }
            current.notice?.let { AppText(it, color = AppTheme.colors.textMuted, style = AppTheme.type.cap) }
            current.totalBytes?.let { total ->
                AppText("已下载 ${current.downloadedBytes * 100 / total.coerceAtLeast(1)}%", style = AppTheme.type.cap)
            }
        },
        {
            when (current.phase) {
                UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING -> Unit
                UpdatePhase.CHECK_FAILED -> {
                    AppButton("重试", updates::performUpdate)
                    AppButton("重新启动", onRestart, style = ButtonStyle.Quiet)
                }
                else -> AppButton(if (current.phase == UpdatePhase.PERMISSION) "继续安装" else "立即更新", updates::performUpdate)
            }
            if (current.force) {
                AppButton("退出应用", onFinish, style = ButtonStyle.Quiet)
            } else if (current.phase != UpdatePhase.DOWNLOADING) {
                AppButton("以后再说", updates::cancelDownload, style = ButtonStyle.Quiet)
            }
        },
        onDismiss = if (current.force) null else updates::cancelDownload,
    )
}

/** The primer shown before the system asks for the notification permission. */
@Composable
internal fun PermissionDialog(
    request: PushTokenRegistrar.PermissionRequest,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    AppDialog(
        request.title,
        { AppText(request.message, style = AppTheme.type.body) },
        {
            AppButton("开启通知", onConfirm)
            AppButton("去设置", onOpenSettings, style = ButtonStyle.Quiet)
            AppButton("暂不开启", onDismiss, style = ButtonStyle.Quiet)
        },
        onDismiss = onDismiss,
    )
}
