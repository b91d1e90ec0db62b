/*
 * Plain int spacing values with no Dp wrapping, so callers must apply a unit themselves.
 */
package app.ui.theme

object ComponentSpacing {
    val paddingXs: Int = 8

    val paddingSm: Int = 12

    val paddingMd: Int = 10

    val controlHeight: Int = 36
}
