/*
 * Decides whether a session's privacy-policy consent is given, and wraps a coroutine
 * continuation in a callback that resumes it at most once.
 */
package ad.banner

import app.model.BrandStyle
import app.model.ClientConfig
import app.model.JsonFields
import app.realtime.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Returns false when the config JSON fails to parse. Otherwise it returns true only when a
 * privacy_policy agreement with a non-blank consent key exists and filterUnagreed over the
 * accepted agreements comes back empty.
 */
internal fun isPrivacyPolicyAgreed(session: AdSession): Boolean {
    val config = JsonFields
        .parseJsonOrNull(session.readConfigJson())
        ?.let { ClientConfig.factory.parse(it, BrandStyle.DEFAULT) }
        ?: return false

    return config.agreements
        .any { agreement ->
            agreement.code == "privacy_policy" &&
                !agreement.consentKey.isBlank()
        } &&
        config.filterUnagreed(session.consentMap()).isEmpty()
}

internal fun <T> resumeOnceCallback(cont: CancellableContinuation<T>): (T) -> Unit {
    // compareAndSet lets only the first invocation through, so racing callbacks cannot resume
    // twice. The isActive check skips resuming a continuation that has already been cancelled.
    val resumed = AtomicBoolean(false)

    return { value: T ->
        if (resumed.compareAndSet(false, true) && cont.isActive) {
            cont.resume(value)
        }
    }
}
