/*
 * Builds a flow from a suspending block e run on a producer scope, forwarding the block and
 * channel settings to base class d; h runs the inherited production, then rejects a scope whose B
 * check is false.
 */
package c6

public class b_2<T>(
    private val e: suspend b6.u_2<T>.() -> Unit,
    context: e5.g_2 = e5.h_2,
    capacity: Int = -2,
    onBufferOverflow: b6.a_2 = b6.a_2.SUSPEND
) : d<T>(e, context, capacity, onBufferOverflow) {

    /**
     * Reuses block e, so only the context, capacity and overflow settings change.
     */
    override fun i(
        context: e5.g_2,
        capacity: Int,
        onBufferOverflow: b6.a_2
    ): d6.e<T> = b_2(e, context, capacity, onBufferOverflow)

    override suspend fun h(scope: b6.u_2<T>) {
        super.h(scope) // Usual channel .. produce here
        if (!scope.B()) {
            // Produce block finished without closing / cancelling and awaitClose was not called
            throw IllegalStateException(
                "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                "See callbackFlow API documentation for the details."
            )
        }
    }

}
