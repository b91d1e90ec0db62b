/*
 * Kit pieces the task detail names that exist under no other name: the page settings it reads
 * from the brand style (a page's merged settings, and the brand's own as global), its sections in
 * order, the share dialog, the footer of a sheet, a sample image and a spoken label.
 */
package app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.model.BrandStyle
import app.model.JsonReader
import app.ui.LocalBrandStyle
import app.config.CurrencyUnit
import app.ui.theme.SizeTokens
import coil.compose.AsyncImage

val LocalUiConfig = LocalBrandStyle

/** A page's settings merged with its sections' ones; with no brand style provided, the bundled one. */
fun BrandStyle?.screen(pageKey: String): JsonReader = (this ?: BrandStyle.DEFAULT).getPage(pageKey)

/** The brand's own settings, under the pages' ones. */
val BrandStyle?.global: JsonReader get() = (this ?: BrandStyle.DEFAULT).getHeaderPage()

fun JsonReader.string(key: String): String = readStringOrEmpty(key)

fun JsonReader.int(key: String, fallback: Int = 0): Int = json.optInt(key, fallback)

/** The page's sections, drawn in the order given. */
@Composable
fun OrderedSections(pageKey: String, sections: Map<String, @Composable () -> Unit>) {
    sections.values.forEach { it() }
}

/** The text to share, shown in a dialog the user copies it from. */
@Composable
fun ShareTextDialog(text: String, onDismiss: () -> Unit) {
    AppDialog(
        title = "分享",
        content = { AppText(text) },
        actions = { AppButton("关闭", onDismiss) },
        onDismiss = onDismiss,
    )
}

/** The buttons at the bottom of a sheet. */
@Composable
fun BottomSheetFooter(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = SizeTokens.spaceM), content = content)
}

fun Modifier.accessibilityLabel(label: String): Modifier = semantics { contentDescription = label }

/** A sample of what is asked for, the server's address resolved against the server. */
@Composable
fun SampleImage(url: String, contentDescription: String) {
    AsyncImage(
        model = CurrencyUnit.resolveUrl(url),
        contentDescription = contentDescription,
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}
