/*
 * Kit pieces the bind-phone and bind-WeChat screens name that exist under no other name: a
 * label/value line and a round avatar drawn from a URL.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import coil.compose.AsyncImage

/** One line of a card: the label on the left, the value on the right. */
@Composable
fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        AppText(label, color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        AppText(value, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
    }
}

/** A round avatar; with no URL only its muted circle shows. */
@Composable
fun AvatarView(url: String?, size: Dp) {
    val modifier = Modifier.size(size).clip(CircleShape).background(AppTheme.colors.surfaceMuted)
    if (url.isNullOrBlank()) {
        Box(modifier = modifier)
    } else {
        AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}
