/*
 * Renders a named screen layout (assets/layouts/<name>.json): each block, in the layout's order,
 * through the composable its type maps to; a type with none is skipped.
 */
package app.ui.blocks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.model.LayoutBlock
import org.json.JSONObject

@Composable
fun BlockLayout(name: String, blocks: Map<String, @Composable (LayoutBlock) -> Unit>) {
    val context = LocalContext.current
    val layout = remember(name) {
        val json = JSONObject(context.assets.open("layouts/$name.json").bufferedReader().use { it.readText() })
        val items = json.getJSONArray("blocks")
        List(items.length()) { LayoutBlock(items.getJSONObject(it)) }
    }
    for (block in layout) blocks[block.type]?.invoke(block)
}
