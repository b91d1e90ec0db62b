/*
 * Forwards a check call to the welfare claim view model unchanged.
 */
package app.nav

import app.ui.discover.WelfareClaimViewModel

class CheckRef(private val _vm: WelfareClaimViewModel) {
    fun check() { _vm.check() }
}
