/*
 * Handles signing in, signing out and keeping the account profile current by calling the server,
 * then writing the result into three holders: the local token and profile store, the entitlement
 * state, and the observable user flow. Every login path builds a JSON body (most of them after
 * device.collect adds its fields), parses the reply into an AppSession and hands it to
 * applySession. That method validates the reply, stores it and fires the onLoggedIn callback. The
 * profile calls check the returned account id against the stored one before writing, and
 * revalidateSession rebuilds a guest session under a mutex when the token needs replacing.
 */
package app.ads

import app.config.CurrencyUnit
import app.model.AccountHealth
import app.model.AppMe
import app.model.AppSession
import app.model.JsonFields
import app.model.MeRealName
import app.model.RegistrationReward
import app.net.ApiCall
import app.net.ApiClient
import app.net.ApiException
import app.realtime.AdSession
import app.realtime.SessionState
import app.risk.RiskSignalDetector
import app.startup.LoadResult
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 认证/账户仓储：手机号登录（验证码 / 密码 / 一键登录）、游客登录、登出、
 * 资料更新与令牌会话兜底维护。所有网络动作使用 [ApiClient]，本地令牌使用
 * [AdSession]，权益使用 [SessionState]。
 */
internal class AuthRepository(
    private val api: ApiClient,
    private val session: AdSession,
    private val entitlements: SessionState,
    private val device: RiskSignalDetector,
) {
    /**
     * Serialises revalidateSession so that concurrent triggers do not clear tokens and start guest
     * logins on top of each other.
     */
    private val mutex = Mutex()
    /**
     * It stays null between a session change and the next syncProfile, and observers of user see
     * that null.
     */
    private val mutableUser = MutableStateFlow<AppMe?>(null)
    val user: StateFlow<AppMe?> = mutableUser
    /**
     * Called synchronously at the end of applySession, after the new tokens are saved.
     */
    var onLoggedIn: (() -> Unit)? = null

    /**
     * Drops only the in-memory user and entitlements; the tokens and ids in the session store are
     * left as they are.
     */
    fun clearLocalSession() {
        mutableUser.value = null
        entitlements.clear()
    }

    /** 拉取最新账户资料，校验后写入本地会话与 [user]。 */
    suspend fun syncProfile(): LoadResult<AppMe> = ApiCall {
        val acc = AppMe.parseAppMe(api.get("/app/me") as JSONObject?)
        if (acc.id.isBlank()) throw ApiException(-2, "账户响应异常，请重试")
        // A null stored userId, as on a first sync, accepts whatever id the server returns; a
        // stored id that differs from the reply rejects it without writing anything.
        if (session.userId != null && session.userId != acc.id) {
            throw ApiException(-2, "账户响应不一致，请重试")
        }
        session.userId = acc.id.takeIf { !it.isBlank() }
        session.isGuest = acc.isGuest
        session.phone = acc.phone
        session.nickname = acc.nickname
        entitlements.update(acc)
        mutableUser.value = acc
        acc
    }

    suspend fun deleteAccount(): LoadResult<Unit> = ApiCall { api.delete("/app/me") }

    /** 登出：调用服务端登出接口。 */
    suspend fun logout(): LoadResult<Unit> = ApiCall { api.postWithBody("/app/auth/logout", JSONObject()) }

    suspend fun fetchRegistrationReward(): LoadResult<RegistrationReward> = ApiCall {
        val json = api.get("/app/registration-reward") as JSONObject?
            ?: throw ApiException(-2, "注册奖励响应异常，请重试")
        RegistrationReward.fromJson(json)
    }

    suspend fun claimRegistrationReward(): LoadResult<RegistrationReward> = ApiCall {
        val json = api.postWithBody("/app/registration-reward/claim", JSONObject()) as? JSONObject
            ?: throw ApiException(-2, "领取结果异常，请查询领取结果")
        RegistrationReward.fromJson(json)
    }

    suspend fun loginByAliyun(payload: JSONObject): LoadResult<AppSession> = ApiCall {
        // The phone is captured before the request so that a change made elsewhere during the call
        // can be detected afterwards.
        val sessionPhone = session.phone
        val session = AppSession.parse(api.postWithBody(
            "/app/aliyun-pnvs/login",
            device.collect(payload.put("platform", "android").put("channel", CurrencyUnit.channel())),
        ) as? JSONObject)
        // Inside this block the local session holds the parsed AppSession, so this.session is
        // needed to reach the stored session.
        if (this.session.phone != sessionPhone) {
            throw ApiException(-4, "账户状态已更新，请重试")
        }
        applySession(session)
        session
    }

    suspend fun requestSmsCode(phone: String): LoadResult<Int> = ApiCall {
        val json = api.postWithBody(
            "/app/auth/sms/send",
            JSONObject().put("phone", phone).put("scene", "LOGIN"),
        ) as? JSONObject
        // A missing body and a missing or non-positive retry_after both end up at 0 and are
        // rejected; a reply of 60 returns 60.
        val retryAfterSeconds = json?.optInt("retry_after", 0) ?: 0
        if (retryAfterSeconds <= 0) throw ApiException(-2, "验证码响应异常，请稍后重试")
        retryAfterSeconds
    }

    suspend fun loginByPhone(
        account: String,
        smsCode: String? = null,
        password: String? = null,
        nickname: String? = null,
    ): LoadResult<AppSession> = ApiCall {
        // Each optional credential is added only when it is non-null, so one endpoint serves both
        // SMS-code and password login.
        val payload = JSONObject().put("phone", account).put("channel", CurrencyUnit.channel())
        smsCode?.let { payload.put("sms_code", it) }
        password?.let { payload.put("password", it) }
        nickname?.let { payload.put("nickname", it) }
        val session = AppSession.parse(api.postWithBody("/app/auth/phone", device.collect(payload)) as? JSONObject)
        applySession(session)
        session
    }

    suspend fun loginByPhoneCode(account: String, smsCode: String): LoadResult<AppSession> = ApiCall {
        val session = AppSession.parse(api.postWithBody(
            "/app/auth/phone-login",
            device.collect(JSONObject()
                .put("phone", account)
                .put("sms_code", smsCode)
                .put("platform", "android")
                .put("channel", CurrencyUnit.channel())),
        ) as? JSONObject)
        applySession(session)
        session
    }

    suspend fun guestLogin(): LoadResult<AppSession> = ApiCall {
        // A stored block message or blocked flag stops a guest login before any request, with code
        // 20010 and the stored message where there is one.
        val blockMessage = session.revokedMessage
        if (blockMessage != null || session.revoked) {
            throw ApiException(
                20010,
                blockMessage ?: "请重新选择登录方式",
            )
        }
        val session = AppSession.parse(api.postWithBody(
            "/app/auth/guest",
            device.collect(JSONObject().put("platform", "android").put("channel", CurrencyUnit.channel())),
        ) as? JSONObject)
        applySession(session)
        session
    }

    suspend fun sendSmsCode(phoneNumber: String, scene: String): LoadResult<Unit> = ApiCall {
        api.postWithBody("/app/auth/sms/send", JSONObject().put("phone", phoneNumber).put("scene", scene))
    }

    suspend fun fetchHealth(): LoadResult<AccountHealth> = ApiCall {
        // A null body fails requireNotNull and throws IllegalArgumentException rather than an
        // ApiException.
        AccountHealth.parse(requireNotNull(api.get("/app/me/health")) as JSONObject)
    }

    suspend fun updateDemographics(gender: String, ageStage: String): LoadResult<AppMe> {
        val body = JSONObject().put("gender", gender).put("age_stage", ageStage)
        return updateProfile(body)
    }

    suspend fun updateNickname(value: String, resetAvatar: Boolean = false): LoadResult<AppMe> {
        val body = JSONObject()
            .put("nickname", value)
            .put("reset_avatar", resetAvatar)
        return updateProfile(body)
    }

    /** 绑定手机号（验证码校验），返回绑定后的账户资料并写入本地会话与 [user]。 */
    suspend fun bindPhone(phone: String, smsCode: String): LoadResult<AppMe> = ApiCall {
        val body = JSONObject().put("phone", phone).put("sms_code", smsCode)
        val acc = AppMe.parseAppMe(api.postWithBody("/app/me/phone", body) as? JSONObject)
        if (acc.id.isBlank() || session.userId != acc.id) {
            throw ApiException(-2, "账户响应不一致，请重试")
        }
        session.phone = acc.phone
        entitlements.update(acc)
        mutableUser.value = acc
        acc
    }

    /**
     * The image is sent Base64-encoded inside JSON, and a reply without a non-blank avatar_url
     * counts as a failure.
     */
    suspend fun uploadAvatar(imageBytes: ByteArray): LoadResult<String> = ApiCall {
        val response = api.postJson(
            "/app/me/avatar",
            JSONObject().put("data", Base64.getEncoder().encodeToString(imageBytes)),
        )
        JsonFields.optNonBlankString(response as JSONObject?, "avatar_url")
            ?.takeIf { !it.isBlank() }
            ?: throw ApiException(-2, "头像上传结果异常，请重试")
    }

    /** Submits the user's own name and ID number for the real-name check; the reply is the masked record. */
    suspend fun submitRealName(name: String, idCard: String): LoadResult<MeRealName> = ApiCall {
        val body = JSONObject().put("name", name).put("id_card", idCard).put("consent", true)
        MeRealName.fromJson(api.postJson("/app/me/real-name", body) as JSONObject)
    }

    /** 建立会话，校验失败时以结果形式返回异常而不抛出。 */
    fun establishSession(established: AppSession): LoadResult<Unit> {
        // Only ApiException is caught; any other exception from applySession still propagates to
        // the caller.
        return try {
            applySession(established)
            LoadResult.Success(Unit)
        } catch (e: ApiException) {
            LoadResult.Failure(e)
        }
    }

    /** 用新令牌建立会话：清空当前用户、用户变更时清空权益、写入令牌并触发登录回调。 */
    private fun applySession(appSession: AppSession) {
        // A blank token or user id is rejected before any state is touched, so a bad reply never
        // half-replaces the session.
        if (appSession.accessToken.isBlank() || appSession.user.id.isBlank()) {
            throw ApiException(-2, "会话响应异常，请重试")
        }
        mutableUser.value = null
        // Entitlements survive a re-login as the same user; with stored id "u1" and new id "u2"
        // they are cleared.
        if (session.userId != appSession.user.id) {
            entitlements.clear()
        }
        // Clears the pending and login-needed markers so that a successful login ends any prompt
        // waiting on them.
        session.pendingSession = null
        session.loginNeeded = false
        session.saveSession(
            appSession.user.id.takeIf { !it.isBlank() },
            appSession.accessToken.takeIf { !it.isBlank() },
            appSession.user.nickname,
            appSession.user.avatarUrl,
            appSession.user.status,
            appSession.user.phone,
        )
        onLoggedIn?.invoke()
    }

    private suspend fun updateProfile(body: JSONObject): LoadResult<AppMe> = ApiCall {
        val acc = AppMe.parseAppMe(api.patch("/app/me", body) as? JSONObject)
        // Unlike syncProfile, a null stored userId also fails here, because a profile edit
        // requires an established session.
        if (acc.id.isBlank() || session.userId != acc.id) {
            throw ApiException(-2, "账户响应不一致，请重试")
        }
        // A blank returned nickname is stored as null rather than as an empty string.
        session.nickname = acc.nickname.takeUnless { it.isBlank() }
        entitlements.update(acc)
        mutableUser.value = acc
        acc
    }

    suspend fun revalidateSession(triggeringPhone: String?) = mutex.withLock {
        val currentPhone = session.phone
        // Runs only when no phone is stored or when the stored phone equals triggeringPhone;
        // stored "A" with trigger "B" returns quietly, because the session has already moved on.
        if (!currentPhone.isNullOrBlank() && session.phone != triggeringPhone) return@withLock
        val blockMessage = session.revokedMessage
        if (blockMessage != null || session.revoked) {
            throw ApiException(
                20010,
                blockMessage ?: "请重新选择登录方式",
            )
        }
        // An expired login sets loginNeeded and throws rather than silently swapping the user onto
        // a guest account.
        if (!session.isLoginValid) {
            session.loginNeeded = true
            throw ApiException(20010, "登录已过期，请重新登录")
        }
        // Tokens, the user flow and the entitlements are cleared before guestLogin, so a failed
        // guest login leaves no session at all; guestLogin takes no lock, so calling it here
        // cannot deadlock on the mutex.
        session.clearTokens()
        mutableUser.value = null
        entitlements.clear()
        when (val result = guestLogin()) {
            is LoadResult.Success -> Unit
            is LoadResult.Failure -> throw result.exception
        }
    }
}
