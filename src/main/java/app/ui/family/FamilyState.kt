/*
 * The family page's state as FamilyViewModel writes it: the family (me), the member and fund pages,
 * the open dialog of each flow (create, join, leave, dissolve, extract) with its input, and the
 * pending flags of requests resent with their stored idempotency key.
 */
package app.ui.family

import app.config.CurrencyUnit
import app.model.FamilyFundRow
import app.model.FamilyMe
import app.model.FamilyMemberRow
import app.model.FamilyPeek
import app.ui.components.formatPlain

data class FamilyState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val me: FamilyMe? = null,
    val noFamily: Boolean = false,
    val refreshError: String? = null,
    val members: List<FamilyMemberRow> = emptyList(),
    val membersTotal: Int = 0,
    val membersHasMore: Boolean = false,
    val membersPage: Int = 1,
    val membersLoadingMore: Boolean = false,
    val membersError: String? = null,
    val funds: List<FamilyFundRow> = emptyList(),
    val fundsTotal: Int = 0,
    val fundsHasMore: Boolean = false,
    val fundsPage: Int = 1,
    val fundsLoadingMore: Boolean = false,
    val fundsError: String? = null,
    val busy: Boolean = false,
    val actionMessage: String? = null,
    val showInfoDialog: Boolean = false,
    val showCreateDialog: Boolean = false,
    val createName: String = "",
    val showJoinDialog: Boolean = false,
    val joinCode: String = "",
    val joinPreview: FamilyPeek? = null,
    val joinPreviewError: String? = null,
    val showLeaveDialog: Boolean = false,
    val showDissolveDialog: Boolean = false,
    val showExtractDialog: Boolean = false,
    val extractAmount: String = "",
    val extractError: String? = null,
    val pendingExtract: Boolean = false,
    val pendingDissolve: Boolean = false,
) {
    /** The family number, empty without a family. */
    val familyCode: String get() = me?.family?.familyCode.orEmpty()

    /** The screen's name for the load error; having no family (80000) is no error. */
    val error: String? get() = refreshError.takeUnless { noFamily }

    /** Null when the amount typed may be extracted, else the hint that says why not. */
    val amountError: String?
        get() {
            if (pendingExtract) return null
            val c = CurrencyUnit.symbol()
            val balance = me?.balance ?: 0
            val trimmed = extractAmount.trim()
            val v = trimmed.toIntOrNull()
            return when {
                trimmed.isEmpty() -> "单次可提取 1 – ${balance.formatPlain()} $c"
                !trimmed.all { it in '0'..'9' } || v == null || v <= 0 -> "请输入大于 0 的整数$c"
                v > balance -> "最多可提取 ${balance.formatPlain()} $c"
                else -> null
            }
        }
}
