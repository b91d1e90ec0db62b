package app.bootstrap

import android.app.Application
import app.model.OnboardingConfig

/** Second startup step: loads the bundled onboarding guide (onboarding.json) once. */
object Bootstrap {
    lateinit var onboarding: OnboardingConfig
        private set

    fun run(app: Application) {
        onboarding = OnboardingConfig.loadOnboarding(app.assets)
    }
}
