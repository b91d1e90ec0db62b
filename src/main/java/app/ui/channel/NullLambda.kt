/*
 * Function object that ignores its argument and always returns null.
 */
package app.ui.channel

object NullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
