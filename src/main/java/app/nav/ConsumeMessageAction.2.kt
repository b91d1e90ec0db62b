/*
 * Wraps viewModel.consumeMessage() as a plain () -> Unit, forwarding every invocation.
 */
package app.nav

import app.ui.family.FamilyViewModel

internal class ConsumeMessageAction(private val viewModel: FamilyViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeMessage()
}
