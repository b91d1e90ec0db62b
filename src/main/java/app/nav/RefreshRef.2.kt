/*
 * Forwards refresh to the welfare claim view model, adding nothing.
 */
package app.nav

import app.ui.discover.WelfareClaimViewModel

class RefreshRef(private val _vm: WelfareClaimViewModel) {
    fun refresh() { _vm.refresh() }
}
