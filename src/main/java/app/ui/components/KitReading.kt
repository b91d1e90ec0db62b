/*
 * Kit pieces the reading pages name: the top bar (AppNavBar under the favourites' name), the
 * loading mark, the content inset (contentWidth) and the directory card of one article: its title,
 * then the category name and the view count. The reading feed's pieces: the bar's icon button
 * (AppIconButton), a plain icon (ConfiguredIcon), the loading skeleton (AppLoadingBlock), the
 * message host (LocalAppMessage) and whether the list shows its load error (on unless a screen
 * above turns it off).
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.ReadingEntry
import app.ui.theme.AppTheme

@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)?) {
    AppNavBar(title = title, onBack = onBack)
}

object ReadingIcon {
    @Composable
    fun Loading() {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

fun Modifier.contentInset(): Modifier = contentWidth()

@Composable
fun directoryArticle(
    entry: ReadingEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontal: Boolean = true,
    showThumbnail: Boolean = true,
) {
    AppCard(modifier = modifier, onClick = onClick) {
        AppText(entry.title, style = AppTheme.type.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(Modifier.fillMaxWidth()) {
            AppText(entry.categoryName.orEmpty(), Modifier.weight(1f), color = AppTheme.colors.hint, style = AppTheme.type.caption, maxLines = 1)
            AppText("浏览 ${entry.viewCount}", color = AppTheme.colors.hint, style = AppTheme.type.caption)
        }
    }
}

@Composable
fun AppTopBarIcon(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) {
    AppIconButton(icon = icon, contentDescription = contentDescription, onClick = onClick)
}

@Composable
fun AppIcon(icon: ImageVector) {
    ConfiguredIcon(icon, contentDescription = null)
}

enum class SkeletonKind { Reading, Record, Asset }

@Composable
fun LoadingSkeleton(kind: SkeletonKind, count: Int, columns: Int) {
    AppLoadingBlock()
}

val LocalMessageHost = LocalAppMessage

val LocalShowDirectoryErrors = staticCompositionLocalOf { true }
