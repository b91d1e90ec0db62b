/*
 * One section of the mine tab, tagged by its key so the page's sections can be found.
 */
package app.ui.nodes

import androidx.compose.runtime.Composable
import app.ui.layout.SectionHost

@Composable
fun MineSection(key: String, content: @Composable () -> Unit) {
    SectionHost.show("mine.$key", content)
}
