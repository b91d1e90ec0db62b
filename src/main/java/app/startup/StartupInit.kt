package app.startup

import android.app.Application
import app.config.CurrencyUnit

/** First startup step: the build information the app reports comes from the installed package. */
object StartupInit {
    fun run(app: Application) {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        CurrencyUnit.setVersion(info.longVersionCode.toInt(), info.versionName.orEmpty())
    }
}
