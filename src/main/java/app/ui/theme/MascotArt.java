/*
 * Holds the mascot's palette and vector outlines as static maps keyed by part name, both built at
 * class load.
 */
package app.ui.theme;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import e5.q0_2;

import d5.s_2;

import java.util.Map;

public final class MascotArt {
    public static final MascotArt instance = new MascotArt();

    public static final int baseGrid = 8;

    public static final Map colors;

    public static final Map paths;

    static {
        Map mapOf;
        // Color.box_impl wraps each packed color long in a Color object so it can be a Map value;
        // a reader gets a Color, not a long.
        mapOf = q0_2.j(
                s_2.a("rim_light", Color.box_impl(ColorKt.Color(4294961562L))),
                s_2.a("rim", Color.box_impl(ColorKt.Color(4294953021L))),
                s_2.a("rim_dark", Color.box_impl(ColorKt.Color(4292709120L))),
                s_2.a("face_light", Color.box_impl(ColorKt.Color(4294955594L))),
                s_2.a("face_dark", Color.box_impl(ColorKt.Color(4293959680L))),
                s_2.a("bean_light", Color.box_impl(ColorKt.Color(4294963850L))),
                s_2.a("bean_dark", Color.box_impl(ColorKt.Color(4294955842L))),
                s_2.a("engraving", Color.box_impl(ColorKt.Color(4291265280L)))
        );
        colors = mapOf;
        // Values are SVG path strings on a 24-unit grid. Rim is a circle of radius 11 centred at
        // 12,12, and face is a circle of radius 8.5 at the same centre, which leaves a 2.5-unit
        // ring.
        paths = q0_2.j(
                s_2.a("rim", "M23 12a11 11 0 1 1-22 0 11 11 0 0 1 22 0Z"),
                s_2.a("face", "M20.5 12a8.5 8.5 0 1 1-17 0 8.5 8.5 0 0 1 17 0Z"),
                s_2.a("bean", "M15.6 6.8c-2.6-.7-2.2 3.4-5.8 4.1-4.3.8-4.2 6.4-.2 6.8 5.4.6 9-3.3 8.1-7.8-.3-1.6-1-2.7-2.1-3.1Z"),
                s_2.a("crease", "M14.5 8.5c-.1 2.4-1.8 3.8-4.6 4.4")
        );
    }

    public final Map getColors() {
        return colors;
    }

    public final Map getPaths() {
        return paths;
    }
}
