/*
 * A function object whose result is always null, matching the transform type ItemAccessor takes.
 */
package app.invite

/** 对任意参数都返回 null 的函数 */
internal class NullLambda : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
