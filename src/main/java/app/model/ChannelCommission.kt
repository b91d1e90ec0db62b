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
  companion object {
    /**
     * A null from JsonFields.string becomes an empty string, and optLong turns a missing amount
     * into 0; only createdAt can stay null.
     */
    fun parse(json: JSONObject) = ChannelCommission(
      id = JsonFields.string(json, "id") ?: "",
      memberId = JsonFields.string(json, "member_user_id") ?: "",
      category = JsonFields.string(json, "category") ?: "",
      amount = json.optLong("amount"),
      status = JsonFields.string(json, "status") ?: "",
      createdAt = JsonFields.nullableString(json, "created_at")
    )
  }
}
