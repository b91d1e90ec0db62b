/*
 * Builds a crossfade transition from a request and hands it to the context, picking the context
 * call by the request's type. The nested factory decides for each request whether to build this
 * transition or to delegate to c_2.a_2.b. Both classes reject a non-positive duration when
 * constructed.
 */
package app.icon

import m.e
import o.b_2
import v.f
import v.i_2
import v.q_2
import app.icon.c_2
import app.icon.d

class CrossfadeTransition(
    private val context: d,
    private val request: i_2,
    val durationMillis: Int,
    val fadeEnabled: Boolean,
) : c_2 {
    init {
        // A zero or negative duration throws IllegalArgumentException here, so an invalid
        // transition can never be built.
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun a() {
        // The fifth argument is true for every request except a q_2 whose d() returns true.
        val transition =
            b_2(
                context.d(),
                request.a(),
                request.b().J(),
                durationMillis,
                request !is q_2 || !request.d(),
                fadeEnabled,
            )
        // A request that is neither q_2 nor f still gets a transition built, but nothing is passed
        // to the context.
        when (request) {
            is q_2 -> context.a(transition)
            is f -> context.c(transition)
        }
    }

    class CrossfadeFactory(
        private val durationMillis: Int = 100,
        private val fadeEnabled: Boolean = false,
    ) : c_2.a_2 {
        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun a(
            context: d,
            request: i_2,
        ): c_2 {
            // Only successful results that did not come from the memory cache get a crossfade.
            if (request !is q_2) return c_2.a_2.b.a(context, request)
            // A q_2 whose c() is MEMORY_CACHE also falls back to the delegate.
            if (request.c() == e.MEMORY_CACHE) return c_2.a_2.b.a(context, request)

            return CrossfadeTransition(
                context = context,
                request = request,
                durationMillis = durationMillis,
                fadeEnabled = fadeEnabled,
            )
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is CrossfadeFactory &&
                durationMillis == other.durationMillis &&
                fadeEnabled == other.fadeEnabled
        }

        /**
         * Uses the same two fields as equals, so equal factories hash alike; for example, 100 and
         * false give 3100 + 1237 = 4337.
         */
        override fun hashCode(): Int = durationMillis * 31 + fadeEnabled.hashCode()
    }
}
