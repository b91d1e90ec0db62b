/*
 * Coordinates which ad sessions may hold the screen: a preheat lock, a full-screen session lock,
 * and shared registrations keyed by kind. The two locks exclude each other. Every change is made
 * while synchronized on the gate, so the nested handles lock the outer object. Taking the
 * full-screen lock tells each registrant to hide, and releasing it tells them to show again. The
 * version flow wakes suspended registerWhen callers so they can retry.
 */
package ads.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 轻量级"会话锁"：
 *  - acquireExclusive 获取一把独占预热锁，和 register 注册的共享态互不阻塞。
 *  - acquireAll 获取全屏广告会话锁，期间已注册方收到隐藏回调，释放后再收到显示回调。
 *  - 同一时间只允许一把会话锁（预热锁或全屏广告会话锁）存在。
 */
class AdSessionGate {
    /**
     * Used both for the full-screen lock (exclusive, no callback) and for shared registrations,
     * whose onRelease receives visibility changes.
     */
    inner class Registration internal constructor(
        internal val exclusive: Boolean,
        val onRelease: ((Boolean) -> Unit)? = null
    ) : AutoCloseable {
        private var closed = false

        /**
         * Only the first close has an effect. An active exclusive registration sends true to every
         * registrant, while a shared one is removed and told false once.
         */
        override fun close() {
            synchronized(this@AdSessionGate) {
                if (closed) {
                    return
                }
                closed = true
                when {
                    exclusive && activeRegistration === this -> {
                        activeRegistration = null
                        registrations.values.toList().forEach { registration ->
                            registration.onRelease?.invoke(true)
                        }
                        _exclusiveLocked.value = false
                    }
                    registrations.values.remove(this) -> {
                        onRelease?.invoke(false)
                    }
                }
                // Bumped on every first close, even if neither branch matched, so registerWhen
                // waiters check again.
                version.update { it + 1 }
            }
        }
    }

    inner class ExclusiveHandle internal constructor() : AutoCloseable {
        override fun close() {
            synchronized(this@AdSessionGate) {
                // Closing an old handle again after a newer one was issued leaves the newer one in
                // place.
                if (exclusiveHandle === this) {
                    exclusiveHandle = null
                    _holdingLocked.value = false
                }
            }
        }
    }

    private var activeRegistration: Registration? = null
    private val registrations = LinkedHashMap<Any, Registration>()

    private var exclusiveHandle: ExclusiveHandle? = null
    private val _exclusiveLocked = MutableStateFlow(false)
    val exclusiveLocked: StateFlow<Boolean> = _exclusiveLocked.asStateFlow()

    private val _holdingLocked = MutableStateFlow(false)
    val holdingLocked: StateFlow<Boolean> = _holdingLocked.asStateFlow()

    // 每次注册或释放后递增，用于唤醒 registerWhen 中的等待
    private val version = MutableStateFlow(0L)

    @Synchronized
    fun acquireExclusive(): ExclusiveHandle? {
        // Returns null instead of waiting while either lock is held; shared registrations do not
        // block it.
        if (activeRegistration != null || exclusiveHandle != null) {
            return null
        }
        val handle = ExclusiveHandle()
        exclusiveHandle = handle
        _holdingLocked.value = true
        return handle
    }

    /** The names the reward overlays use: a full-screen session is running; take the preheat lock. */
    fun inFlight(): StateFlow<Boolean> = exclusiveLocked
    fun visibleFlow(): StateFlow<Boolean> = exclusiveLocked
    fun acquire(): ExclusiveHandle? = acquireExclusive()

    @Synchronized
    fun acquireAll(): Registration? {
        if (activeRegistration != null || exclusiveHandle != null) {
            return null
        }
        val registration = Registration(exclusive = true)
        activeRegistration = registration
        // Iterates over a copy, so callbacks that close their own registration cannot modify the
        // map mid-loop.
        registrations.values.toList().forEach { existing ->
            existing.onRelease?.invoke(false)
        }
        _exclusiveLocked.value = true
        return registration
    }

    @Synchronized
    fun register(
        kind: Any,
        visibility: (visible: Boolean) -> Unit
    ): Registration? {
        // Only the full-screen lock blocks this; a held preheat lock does not. Each kind may have
        // one live registration.
        if (registrations.containsKey(kind) || activeRegistration != null) {
            return null
        }
        val registration = Registration(exclusive = false, onRelease = visibility)
        registrations[kind] = registration
        visibility(true)
        version.update { it + 1 }
        return registration
    }

    suspend fun registerWhen(
        kind: Any,
        shouldContinue: () -> Boolean,
        onRelease: (visible: Boolean) -> Unit
    ): Registration? {
        while (shouldContinue()) {
            // The version is read before the attempt, so a release between the failed attempt and
            // the wait still wakes the loop.
            val currentVersion = version.value
            register(kind, onRelease)?.let { return it }
            version.first { it != currentVersion }
        }
        return null
    }
}
