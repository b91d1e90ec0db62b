/*
 * Reads a channel identity object, with role defaulting to MEMBER. isActiveAgentOrLeader holds
 * only when active is true and role equals AGENT or LEADER exactly.
 */
package app.model

import app.model.JsonFields.getBoolean
import app.model.JsonFields.optNonBlankString
import app.model.JsonFields.optStringLoose
import org.json.JSONObject

/**
 * 渠道身份：角色、代理 / 团长 ID 与是否激活。
 *
 * [role] 缺失时为 `MEMBER`；入参为 null 时解析结果为 null。
 */
data class ChannelIdentity(
    val role: String,
    val agentId: String?,
    val leaderId: String?,
    val active: Boolean,
) {
    /** 是否为已激活的代理或团长。 */
    val isActiveAgentOrLeader: Boolean
        get() = active && role in setOf("AGENT", "LEADER")

    companion object {
        fun parse(json: JSONObject?): ChannelIdentity? {
            // A null input yields no identity rather than a MEMBER default, so an absent identity
            // and a plain member stay distinguishable.
            if (json == null) return null
            return ChannelIdentity(
                role = optStringLoose(json, "role") ?: "MEMBER",
                agentId = optNonBlankString(json, "agent_id"),
                leaderId = optNonBlankString(json, "leader_id"),
                active = getBoolean(json, "active", false),
            )
        }
    }
}
