/*
 * Holds the mascot's palette and vector outlines as maps keyed by part name, both built at class
 * load.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

object MascotArt {
    val colors: Map<String, Color> = mapOf(
        "rim_light" to Color(0xFFFFE99A),
        "rim" to Color(0xFFFFC83D),
        "rim_dark" to Color(0xFFDD8B00),
        "face_light" to Color(0xFFFFD24A),
        "face_dark" to Color(0xFFF0A000),
        "bean_light" to Color(0xFFFFF28A),
        "bean_dark" to Color(0xFFFFD342),
        "engraving" to Color(0xFFC78300),
    )

    // Values are SVG path strings on a 24-unit grid. Rim is a circle of radius 11 centred at
    // 12,12, and face is a circle of radius 8.5 at the same centre, which leaves a 2.5-unit ring.
    val paths: Map<String, String> = mapOf(
        "rim" to "M23 12a11 11 0 1 1-22 0 11 11 0 0 1 22 0Z",
        "face" to "M20.5 12a8.5 8.5 0 1 1-17 0 8.5 8.5 0 0 1 17 0Z",
        "bean" to "M15.6 6.8c-2.6-.7-2.2 3.4-5.8 4.1-4.3.8-4.2 6.4-.2 6.8 5.4.6 9-3.3 8.1-7.8-.3-1.6-1-2.7-2.1-3.1Z",
        "crease" to "M14.5 8.5c-.1 2.4-1.8 3.8-4.6 4.4",
    )
}
