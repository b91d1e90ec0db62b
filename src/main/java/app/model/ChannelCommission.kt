package app.model

import org.json.JSONObject

data class ChannelCommission(
  val id: String,
  val memberId: String,
  val category: String,
  val amount: Long,
  val status: String,
  val createdAt: String?
) {
  // The names the commission rows read; the server sends no member nickname, so the member id stands.
  val type: String get() = category
  val time: String? get() = createdAt
  val nickname: String? get() = null
  companion object {
    /**
     * A null from JsonFields.optStringLoose becomes an empty string, and optLong turns a missing amount
     * into 0; only createdAt can stay null.
     */
    fun parse(json: JSONObject) = ChannelCommission(
      id = JsonFields.optStringLoose(json, "id") ?: "",
      memberId = JsonFields.optStringLoose(json, "member_user_id") ?: "",
      category = JsonFields.optStringLoose(json, "category") ?: "",
      amount = json.optLong("amount"),
      status = JsonFields.optStringLoose(json, "status") ?: "",
      createdAt = JsonFields.optNonBlankString(json, "created_at")
    )
  }
}
