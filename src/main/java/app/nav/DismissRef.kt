/*
 * Forwards dismiss to the welfare claim view model, adding nothing.
 */
package app.nav

import app.ui.discover.WelfareClaimViewModel

class DismissRef(private val _vm: WelfareClaimViewModel) {
    fun dismiss() { _vm.dismiss() }
}
