/*
 * Adapts an ImageView as a DrawableTarget whose drawable is read from and written to the view.
 */
package app.image

import android.graphics.drawable.Drawable
import android.widget.ImageView

/** 基于 ImageView 的 DrawableTarget: 读写 `view.drawable`. */
open class ImageViewTarget(override val view: ImageView) : DrawableTarget {
    override val drawable: Drawable? get() = view.drawable
    override fun setDrawable(drawable: Drawable?) = view.setImageDrawable(drawable)
    /**
     * Targets that wrap the same view compare equal, consistent with hashCode.
     */
    override fun equals(other: Any?) = this === other || (other is ImageViewTarget && view == other.view)
    override fun hashCode() = view.hashCode()
}
