/*
 * Passes a claim id through to the welfare claim view model's open.
 */
package app.nav

import app.ui.discover.WelfareClaimViewModel

class OpenWithRef(private val _vm: WelfareClaimViewModel) {
    fun openWith(claimId: String) { _vm.open(claimId) }
}
