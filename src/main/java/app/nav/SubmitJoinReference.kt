/*
 * Wraps Family.submitJoin as a no-argument function value.
 */
package app.nav

import app.ui.family.Family

class SubmitJoinReference(
    private val receiver: Family
) : () -> Unit {
    override fun invoke() {
        receiver.submitJoin()
    }
}
