/*
 * Adds a Drawable getter to the c_2 contract used for icon binding.
 */
package app.icon;

import android.graphics.drawable.Drawable;

import app.image.c_2;

public interface IconProvider extends c_2 {
    Drawable getDrawable2();
}
