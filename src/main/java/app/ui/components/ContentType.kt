/*
 * The content tabs of the bottom navigation; TabItem pairs one with its label.
 */
package app.ui.components

enum class ContentType {
    Home,
    Task,
    Reading,
    Shop,
    Welfare,
    Mine,
}
