/*
 * Exposes the view model's consumeMessage as clearError, adding no logic of its own.
 */
package app.nav

import app.ui.discover.WelfareClaimViewModel

class ConsumeMessageRef2(private val _vm: WelfareClaimViewModel) {
    fun clearError() { _vm.consumeMessage() }
}
