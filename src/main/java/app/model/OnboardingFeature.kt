/*
 * Immutable value for one feature item held in an OnboardingPage's features list.
 */
package app.model

data class OnboardingFeature(
    val key: String,
    val icon: String,
    val title: String,
    val note: String,
)
