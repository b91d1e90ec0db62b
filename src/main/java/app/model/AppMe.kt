/*
 * Models the signed-in user's profile and builds it from a JSON object through the companion
 * Parser. Every field is read with JsonFields helpers inside a `with` block, and nested objects
 * are handed to each nested type's own parser. Absent fields fall back to defaults or null, so a
 * sparse payload still yields a full object. The masked phone and the registration-window check
 * work only on the phone and createdAt values already stored by parsing.
 */
package app.model

import app.util.DateFormatter

import org.json.JSONException
import org.json.JSONObject

/**
 * 当前用户资料（AppMe）。
 */
data class AppMe(
    val id: String,
    /** 手机号；缺失时为 null。 */
    val phone: String?,
    val nickname: String,
    val avatarUrl: String?,
    val status: String,
    val isGuest: Boolean,
    val realName: MeRealName,
    val inviteCode: String?,
    val inviteAppliedAt: String?,
    val createdAt: String?,
    val level: MeLevel?,
    val entitlements: Map<String, Boolean>,
    val newUserReward: NewUserReward?,
    /** 注册礼 */
    val registrationReward: RegistrationReward?,
    /** 今日已读 */
    val readToday: ReadToday?,
    /** 风控 */
    val risk: MeRisk,
    /** 用户编号 */
    val userNo: String?,
    /** 渠道身份 */
    val channelIdentity: ChannelIdentity?,
    /** 官方客服信息 */
    val support: PlatformInfo,
    /** 性别 */
    val gender: String?,
    /** 年龄阶段 */
    val ageStage: String?,
    /** 用户类型 */
    val userType: String,
    /** 入口访问状态 */
    val entryAccess: EntryAccess,
    /** 客服目录 */
    val supportDirectory: SupportDirectory?,
    /** 是否显示健康数据 */
    val healthVisible: Boolean,
    /** 只从 `can_access_existing=true` 的 `module_states` 发现可用功能。 */
    val existingFeatures: Set<String>,
    /** `module_states.gift.activity_id` */
    val existingGiftActivityId: String?
) {
    /** 脱敏手机号：前 3 位 + **** + 后 4 位。非 11 位或缺失 → null。 */
    val phoneMasked: String?
        get() = phone?.takeIf { it.length == 11 }?.let { it.take(3) + "****" + it.takeLast(4) }

    /** The new-user reward, under the name the claim screen reads. */
    val reward: NewUserReward? get() = newUserReward

    /**
     * 注册时间是否在 [days] 天内。
     * [days] ≤ 0、无 [createdAt] 或解析失败 → false。注册时间晚于 [now] → false。
     */
    fun isCreatedWithinDays(days: Int, now: Long = System.currentTimeMillis()): Boolean {
        // A non-positive window is rejected up front, so days = 0 never matches, not even a
        // createdAt equal to now.
        if (days <= 0) return false
        // A null from parseInstant, whether createdAt is absent or unreadable, ends the check with
        // false before any arithmetic.
        val created = DateFormatter.parseInstant(createdAt)?.toEpochMilli() ?: return false
        // The window is half-open and computed in Long: with days = 1 (86,400,000 ms), created
        // 86,399,999 ms before now gives true, exactly 86,400,000 ms gives false, and a created
        // time after now gives false.
        return now >= created && now - created < days * 86_400_000L
    }

    /**
     * The companion is named Parser, so callers can reach parseAppMe through either AppMe or
     * AppMe.Parser.
     */
    companion object Parser {
        /**
         * 字段缺失时取默认值（如 is_guest 默认 true、nickname 默认“游客”）。
         * 只接受明确的 `can_access_existing=true`。
         */
        @Throws(JSONException::class)
        fun parseAppMe(json: JSONObject?): AppMe = with(JsonFields) {
            val supportDirectory = SupportDirectory.fromJson(optJSONObject(json, "support_directory"))
            // Named arguments let this order differ from the declaration order. For module_states
            // {"gift":{"can_access_existing":true,"activity_id":"a1"},"chat":{}}, existingFeatures
            // is {"gift"} and existingGiftActivityId is "a1". The activity id is read even when
            // gift lacks the flag. registrationReward is parsed only when its object is present.
            // userType re-reads is_guest with the same default of true, so it agrees with isGuest.
            // Without user_type, is_guest false and channel_identity {"role":"X"} give "X", and no
            // role gives "MEMBER".
            AppMe(
                id = optStringLoose(json, "id").orEmpty(),
                phone = optNonBlankString(json, "phone"),
                nickname = optNonBlankString(json, "nickname") ?: "游客",
                avatarUrl = optNonBlankString(json, "avatar_url"),
                status = optStringLoose(json, "status").orEmpty(),
                isGuest = getBoolean(json, "is_guest", true),
                realName = optJSONObject(json, "real_name")?.let(MeRealName::fromJson) ?: MeRealName(),
                inviteCode = optNonBlankString(json, "invite_code"),
                inviteAppliedAt = optNonBlankString(json, "invite_applied_at"),
                createdAt = optNonBlankString(json, "created_at"),
                level = MeLevel.fromJson(optJSONObject(json, "level")),
                entitlements = booleanFields(optJSONObject(json, "entitlements")),
                existingFeatures = optJSONObject(json, "module_states")?.let { states ->
                    states.keys().asSequence()
                        .filter { states.canAccessExisting(it) }
                        .toSet()
                }.orEmpty(),
                existingGiftActivityId = optNonBlankString(
                    optJSONObject(optJSONObject(json, "module_states"), "gift"),
                    "activity_id"),
                newUserReward = NewUserReward.fromJson(optJSONObject(json, "new_user_reward")),
                registrationReward = optJSONObject(json, "registration_reward")?.let { RegistrationReward.fromJson(it) },
                readToday = ReadToday.parse(optJSONObject(json, "read_today")),
                risk = MeRisk.parse(optJSONObject(json, "risk")),
                userNo = optNonBlankString(json, "user_no"),
                channelIdentity = ChannelIdentity.parse(optJSONObject(json, "channel_identity")),
                support = PlatformInfo.fromJson(optJSONObject(json, "support")),
                gender = optNonBlankString(json, "gender"),
                ageStage = optNonBlankString(json, "age_stage"),
                // 缺失时：访客 → GUEST；否则取渠道身份的 role，再缺失 → MEMBER
                userType = optStringLoose(json, "user_type")
                    ?: if (getBoolean(json, "is_guest", true)) "GUEST"
                    else optStringLoose(optJSONObject(json, "channel_identity"), "role") ?: "MEMBER",
                entryAccess = EntryAccess.parseEntryAccess(optJSONObject(json, "entry_access")),
                supportDirectory = supportDirectory,
                healthVisible = getBoolean(json, "health_visible", false)
            )
        }

        /**
         * The `== true` comparison turns a missing key, a non-object value or a missing flag into
         * false. `this@canAccessExisting` picks the JSONObject receiver over JsonFields.
         */
        private fun JSONObject.canAccessExisting(feature: String): Boolean =
            with(JsonFields) { optJSONObject(this@canAccessExisting, feature) }
                ?.optBoolean("can_access_existing", false) == true
    }
}
