/*
 * Lays out the nodes of a brand-style page: NodeList stacks one block per node, section_gap apart,
 * and SectionHost gives each section a tag of its node path, so a page's sections can be found.
 */
package app.ui.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.UiNode
import app.model.headerPage
import app.ui.LocalBrandStyle

@Composable
fun NodeList(nodes: List<UiNode>, content: @Composable (UiNode) -> Unit) {
    val gap = LocalBrandStyle.current.headerPage.dimension("section_gap", 16f).dp
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        for (node in nodes) content(node)
    }
}

object SectionHost {
    @Composable
    fun show(path: String, content: @Composable () -> Unit) {
        Box(Modifier.fillMaxWidth().testTag("section.$path")) { content() }
    }
}
