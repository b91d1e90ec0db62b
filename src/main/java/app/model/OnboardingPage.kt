/*
 * Immutable data for one onboarding step, with the title and route kept as string lists.
 */
package app.model

data class OnboardingPage(
    val step: String,
    val title: List<String>,
    val description: String,
    val route: List<String>,
    val features: List<OnboardingFeature>,
    val chips: List<String>,
    val rule: String,
)
