/*
 * A two-string callback to WelfareViewModel.claim: the first argument is the kind and the
 * second is the target id.
 */
package app.nav

import app.discover.WelfareViewModel

internal class ClaimRef(
    private val viewModel: WelfareViewModel,
) : Function2<String, String, Unit> {
    override fun invoke(kind: String, target: String) {
        viewModel.claim(kind = kind, target = target)
    }
}
