/*
 * A function that ignores its argument and always returns null.
 */
package app.task

class IgnoreResult : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
