/*
 * Holds an invite code and builds it from JSON through one shared parser exposed on the companion
 * object.
 */
package app.model

import org.json.JSONObject

// Result of applying an invite, carrying its code.
data class InviteApplyResult(
    @JvmField val code: String
) {
    class InviteApplyResultParser {
        fun parse(obj: JSONObject?): InviteApplyResult {
            // If the loose lookup returns null, the code becomes an empty string.
            return InviteApplyResult(JsonFields.optStringLoose(obj, "code") ?: "")
        }
    }

    companion object {
        @JvmField
        val PARSER = InviteApplyResultParser()
    }
}
