/*
 * Reports the container ready only when it is attached, visible and holding at least one child; an
 * empty container fails.
 */
package ad.banner

import android.view.ViewGroup

internal class ViewReadyCheck(
    private val group: ViewGroup /*广告容器*/
) : () -> Boolean {
    override fun invoke() :Boolean{
        return  group.isAttachedToWindow &&
                group.isShown &&
                group.childCount > 0
    }
}
