/*
 * Single-argument function object whose result is null for every input.
 */
package app.ui.channel

object NullLambdaAlt : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
