/*
 * Draws a page made of brand-style nodes: each node of the page's sections in order, through the
 * renderer the page supplies. ConfiguredLayout gives a page's own slots the node's settings.
 */
package app.ui.nodes

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.BrandStyle
import app.model.JsonReader
import app.model.UiNode
import app.ui.LocalBrandStyle

object AdEventLogger {
    /** How a node of a page is drawn; a page that shows other destinations provides it. */
    val LocalNodeRenderer = staticCompositionLocalOf<@Composable (UiNode) -> Unit> { {} }

    /** The nodes in order; a root that takes touches is the page itself, not a preview. */
    @Composable
    fun NodeHost(
        nodes: List<UiNode>,
        modifier: Modifier = Modifier,
        rootInteractive: Boolean = false,
        renderNode: @Composable (UiNode) -> Unit,
    ) {
        Column(modifier) {
            for (node in nodes) {
                key(node.path) { renderNode(node) }
            }
        }
    }
}

/** The page's nodes in the brand style's order, each drawn by the slot named by its block key. */
@Composable
fun ConfiguredLayout(pageKey: String, slots: Map<String, @Composable (JsonReader) -> Unit>) {
    val style = LocalBrandStyle.current ?: BrandStyle.DEFAULT
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        for (node in style.getNodesForPage(pageKey)) {
            key(node.path) { slots[node.simpleType]?.invoke(node.settings) }
        }
    }
}
