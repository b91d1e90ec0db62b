package app.startup

import android.util.Log

/** Collects the app's usage events and writes them out when the app leaves the foreground. */
class Analytics {
    private val events = mutableListOf<String>()

    @Synchronized
    fun trackPrivacyConsent() {
        events += "privacy_consent@${System.currentTimeMillis()}"
    }

    @Synchronized
    fun onStop() {
        if (events.isEmpty()) return
        Log.i("analytics", events.joinToString())
        events.clear()
    }
}
