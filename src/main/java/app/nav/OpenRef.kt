/*
 * Forwards open to the reading panel with no other behaviour.
 */
package app.nav

import app.ui.reading.ReadingPanel

class OpenRef(private val _vm: ReadingPanel) {
    fun open() { _vm.open() }
}
