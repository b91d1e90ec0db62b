/*
 * Immutable page state for the family tab, replaced as a whole through data-class copy. It holds
 * paging and error flags for the member and fund lists, and the visibility and input text of each
 * overlay flow (create, join, invite, extract, dissolve, leave). Derived getters turn this state
 * into display values.
 */
package d1

import c0.CurrencyUnit
import app.model.FamilyMe
import app.model.FamilyPeek
import app.ui.components.formatPlain

/** Page state for family tab */
data class FamilyState(
  val loading: Boolean = true,
  val refreshing: Boolean = false,
  val me: FamilyMe? = null,
  val members: List<FamilyMember> = emptyList(),
  val membersTotal: Int = 0,
  val membersMore: Boolean = false,
  val funds: List<FamilyFund> = emptyList(),
  val fundsTotal: Int = 0,
  val fundsMore: Boolean = false,
  val membersPage: Int = 1,
  val fundsPage: Int = 1,
  val membersLoadingMore: Boolean = false,
  val fundsLoadingMore: Boolean = false,
  val membersError: String? = null,
  val fundsError: String? = null,
  val blocked: Boolean = false,
  val error: String? = null,

  val busy: Boolean = false,
  val message: String? = null,

  // Overlay status
  val createPage: Boolean = false,
  val createName: String = "",

  val joinPage: Boolean = false,
  val joinNo: String = "",
  val joinReason: String? = null,
  val joinPreview: FamilyPeek? = null,

  val inviteSheet: Boolean = false,

  val extractPage: Boolean = false,
  val extractAmount: String = "",

  val dissolveConfirm: Boolean = false,
  val leaveConfirm: Boolean = false,

  val pendingExtract: Boolean = false,
  val pendingDissolve: Boolean = false,
  val extractError: String? = null,
) {
  /**
   * Yields the family number, not a name, or an empty string when either me or its family is null.
   */
  val meName: String get() = me?.family?.familyNo ?: ""
  /** Returns null when the extract amount is valid, otherwise a hint message */
  val extractAmountMessage: String?
    get() {
      // No hint is shown while an extract request is pending.
      if (pendingExtract) return null
      val c = CurrencyUnit.currency.symbol()
      // A missing balance counts as 0, so every positive amount then exceeds it.
      val balance = me?.balance ?: 0
      val trimmed = extractAmount.trim()
      val v = trimmed.toIntOrNull()
      return when {
        trimmed.isEmpty() -> "单次可提取 1 – ${balance.formatPlain()} $c"
        // The digit check rejects signed input such as "+5", which toIntOrNull alone would accept.
        // A null v catches digit strings too long for Int, such as "99999999999".
        !trimmed.all { it in '0'..'9' } || v == null -> "请输入大于 0 的整数$c"
        // Inputs such as "0" or "000" parse to 0 and land here.
        v <= 0 -> "请输入大于 0 的整数$c"
        // With a balance of 500, "600" gets this hint, while "500" falls through to null.
        v > balance -> "最多可提取 ${balance.formatPlain()} $c"
        else -> null
      }
    }
}
