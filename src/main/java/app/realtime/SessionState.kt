/*
 * Keeps a Compose-observable snapshot of the current user's feature flags, tied to the session's
 * user id and update timestamp. Initial values come from the session's cached JSON. update writes
 * new entitlements to both the state and the session's stored JSON, and clear wipes them. Reads go
 * through getCachedFeatures, which returns flags only while the stored user and timestamp still
 * match the session; otherwise the flags read as empty.
 */
package app.realtime

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.model.AppMe
import app.model.BlockKind
import app.model.FeatureFlags
import app.model.JsonFields
import org.json.JSONObject

class SessionState(val session: AdSession) {
    /** Where a login starts from: a guest session, or a signed-in one. */
    fun currentSource(): String = if (session.isGuest) "guest" else "member"

    private val userIdState: MutableState<String?> = mutableStateOf(session.currentUserId())
    private val updatedAtState: MutableState<Long> = mutableStateOf(session.updatedAt())
    private val featuresState: MutableState<Map<String, Boolean>> = mutableStateOf(JsonFields.booleanFieldsOf(session.cachedFeaturesJson()))

    /**
     * If session.updatedAt() moves from 100 to 200 after an update, updatedAt stays 100 and this
     * returns an empty map until the next update.
     */
    fun getCachedFeatures(): Map<String, Boolean> = if (
        userId != null &&
        userId == session.currentUserId() &&
        updatedAt == session.updatedAt()
    ) {
        features
    } else {
        emptyMap()
    }

    val featureSet: FeatureFlags
        get() = FeatureFlags(getCachedFeatures())

    fun currentFlags(): FeatureFlags = featureSet

    fun clear() {
        // updatedAt is left as is; a null userId alone makes getCachedFeatures return empty.
        userId = null
        features = emptyMap()
        session.saveFeaturesJson(null)
    }

    var userId: String?
        get() = userIdState.value
        set(value) {
            userIdState.value = value
        }

    var updatedAt: Long
        get() = updatedAtState.value
        set(value) {
            updatedAtState.value = value
        }

    var features: Map<String, Boolean>
        get() = featuresState.value
        set(value) {
            featuresState.value = value
        }

    fun hasFeature(feature: BlockKind): Boolean = featureSet.isEnabled(feature)
    fun currentToken(): SessionState = this
    fun isBlocked(feature: BlockKind): Boolean = !hasFeature(feature)

    fun update(me: AppMe) {
        // An AppMe for any user other than the session's current one is ignored.
        if (me.id != session.currentUserId()) {
            return
        }
        userId = me.id
        updatedAt = session.updatedAt()
        features = me.entitlements
        session.saveFeaturesJson(JSONObject(me.entitlements).toString())
    }
}
