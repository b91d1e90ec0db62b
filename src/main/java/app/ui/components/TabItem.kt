/*
 * Pairs a ContentType tab with the label shown for it.
 */
package app.ui.components

data class TabItem(
    val tab: ContentType,
    val label: String
)
