/*
 * Activity that keeps one live instance: a static weak reference lets a second launch hand its
 * intent to the existing activity, bring that task forward and finish. The first instance resets
 * the session, passes deep-link URIs to the invite and push services, then sets up a Compose tree
 * that provides theme, prefs and tokens and rebuilds navigation when storage changes. Lifecycle
 * callbacks forward to the push registrar, the token revoker and analytics.
 */
package com.ad.app

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.config.CurrencyUnit
import app.nav.AppNav
import app.theme.ThemeProvider
import app.ui.LocalAppTheme
import app.ui.LocalBrandStyle
import app.ui.LocalPrefs
import app.ui.LocalThemeHolder
import app.ui.LocalTokens
import app.ui.SystemBars
import app.ui.ThemeHolder
import app.ui.UserPrefs
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    /**
     * Task whose base intent targets this activity, looked up in onCreate; a later duplicate
     * launch calls moveToFront on it.
     */
    var appTask: ActivityManager.AppTask? = null

    /**
     * Compose state read by getCurrentUrl when AppNav is rebuilt; every handled intent resets it
     * to null.
     */
    private val currentUrl = mutableStateOf<String?>(null)
    private val permissionLauncher = registerForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        callback = ::onPermissionResult,
    )

    private fun onPermissionResult(ok: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        // From API 29 the system stops drawing a contrast scrim behind the navigation bar, so
        // edge-to-edge content shows through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        super.onCreate(savedInstanceState)

        // An already running instance takes over the intent and its task is brought to the front.
        recentActivity?.get()?.takeIf {
            // A weak reference can still point at an activity that is finishing or destroyed; in
            // that case, or when it is this activity, the launch continues normally.
            it !== this && !it.isFinishing && !it.isDestroyed
        }?.let { existing ->
            existing.handleIntent(intent)
            existing.appTask?.moveToFront()
            // Returning right after finish keeps the duplicate from registering itself or setting
            // content.
            finish()
            return
        }

        // Registration comes after the duplicate check, so this activity receives later launches
        // until onDestroy clears it.
        recentActivity = WeakReference(this)

        val am = getSystemService(ActivityManager::class.java)!!

        // With no matching task, appTask stays null and a later moveToFront is skipped.
        appTask = am.appTasks.firstOrNull { appTask ->
            appTask.taskInfo.baseIntent.component == componentName
        }

        resetCurrentUrl(intent)

        val container = (application as AdApp).container

        val isFreshProcess = savedInstanceState == null
        if (isFreshProcess) container.storage.resetProcessSession()

        if (savedInstanceState == null) {
            // The URI goes to the invite resolver and the push registrar before consumeIntentData
            // can clear it.
            intent?.data?.let { uri ->
                container.inviteLinkResolver.consumeInviteUrl(uri.toString(), CurrencyUnit.baseUrl())
                container.pushTokenRegistrar.handleUri(uri)
            }
        }

        consumeIntentData(intent)

        setContent {
            val primerPrompted by container.pushTokenRegistrar.primerPromptFlow().collectAsStateWithLifecycle()

            // The effect restarts whenever primerPrompted changes and acts only when it is true on
            // API 33+, where POST_NOTIFICATIONS is a runtime permission.
            LaunchedEffect(primerPrompted) {
                if (primerPrompted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val flag = container.pushTokenRegistrar.shouldRequestPermission()

                    if (flag) {
                        // Marked before the grant check, so the request is recorded even when no
                        // dialog is shown.
                        container.pushTokenRegistrar.markPermissionRequested()

                        val granted = ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!granted) {
                            // The result arrives in onPermissionResult.
                            permissionLauncher.launch(
                                Manifest.permission.POST_NOTIFICATIONS
                            )
                        }
                    }
                }
            }

            // The navigation is rebuilt whenever one of these values changes.
            val navPrefix by container.storage.navPrefixFlow().collectAsStateWithLifecycle()
            val storageRevision by container.storage.revisionFlow().collectAsStateWithLifecycle()

            // remember keeps the same UserPrefs and ThemeHolder across recompositions.
            val userPrefs = remember { UserPrefs(container.storage) }

            val themeHolder = remember { ThemeHolder() }

            val remoteConfig = container.remoteConfig

            ThemeProvider(
                userPrefs.isDarkMode(),
                remoteConfig.style,
            ) {
                SystemBars(window, themeHolder.barStyle())

                CompositionLocalProvider(
                    LocalAppTheme provides container,
                    LocalPrefs provides userPrefs,
                    LocalThemeHolder provides themeHolder,
                    LocalTokens provides container.tokenSource,
                    LocalBrandStyle provides remoteConfig.style,
                ) {
                    // When navPrefix or storageRevision changes, key discards AppNav's state and
                    // builds a new one from getCurrentUrl.
                    key(navPrefix, storageRevision) {
                        AppNav(startDestination = getCurrentUrl())
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents that reach this activity through onNewIntent take the same path as those handed
        // over by a duplicate launch.
        handleIntent(intent)
    }

    /**
     * The push registrar is told before super.onPause here, and after super.onResume below.
     */
    override fun onPause() {
        (application as AdApp).container.pushTokenRegistrar.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        (application as AdApp).container.pushTokenRegistrar.onResume()
    }

    override fun onStart() {
        super.onStart()

        (application as AdApp).container.tokenRevoker.connect()
    }

    override fun onStop() {
        (application as AdApp).container.analytics.onStop()
        (application as AdApp).container.tokenRevoker.disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared only when this activity is the registered one, so a finished duplicate never
        // drops the live activity's reference.
        recentActivity?.get()?.let { existing ->
            if (existing === this) {
                recentActivity = null
            }
        }

        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent)

        resetCurrentUrl(intent)

        intent.data?.let { uri ->
            (application as AdApp).container.inviteLinkResolver.consumeInviteUrl(uri.toString(), CurrencyUnit.baseUrl())
        }

        // Both services receive the URI before consumeIntentData may clear it.
        intent.data?.let { uri ->
            (application as AdApp).container.pushTokenRegistrar.handleUri(uri)
        }

        consumeIntentData(intent)
    }

    // Drops the intent data unless its scheme is "um.".
    private fun consumeIntentData(intent: Intent?) {
        // A null intent or URI gives a null scheme, which does not match, and the assignment then
        // does nothing for a null intent.
        val s = intent?.data?.scheme

        if (s != "um.") {
            intent?.data = null
        }
    }

    private fun getCurrentUrl(): String? = currentUrl.value

    private fun resetCurrentUrl(intent: Intent?) {
        setCurrentUrl(null)
    }

    private fun setCurrentUrl(value: String?) {
        currentUrl.value = value
    }

    companion object {
        /**
         * Weak, so the static field never keeps a destroyed activity alive.
         */
        private var recentActivity: WeakReference<MainActivity>? = null
    }
}
