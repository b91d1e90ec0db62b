/*
 * The app's container: builds every service once, in dependency order, from the Application.
 * AdApp creates it last in onCreate; screens reach it through LocalAppTheme or the Application.
 */
package app.startup

import android.app.Application
import app.net.ApiClient
import app.realtime.AdSession

class AppServices(val app: Application) {
    /** The session store. */
    val storage = AdSession(app)

    val apiClient = ApiClient(storage)
}

/** The container's other name across the code. */
typealias AppContainer = AppServices
