/*
 * The colour roles of chips, tags and notice bars; each widget maps a role to its own pair of
 * background and foreground colours from the theme. AppColor and TextColorRole are the names
 * other screens use for the same roles.
 */
package app.ui.components

enum class AppColorRole {
    Brand,
    Success,
    Warn,
    Danger,
    Muted,
    Gold,
    Line,
}

typealias AppColor = AppColorRole

typealias TextColorRole = AppColorRole
