/*
 * The feature blocks the server can switch on per user. Each code is the key of the block in the
 * profile's entitlements and the capability key of the onboarding pages.
 */
package app.model

enum class BlockKind(val code: String) {
    SignIn("sign_in"),
    Task("task"),
    Reading("reading"),
    Shop("shop"),
    Family("family"),
    Invite("invite"),
    Feedback("feedback"),
    Gift("gift"),
    Ads("ads"),
}

/** The feature blocks under the name banners and the welfare entries use. */
typealias BannerTarget = BlockKind
