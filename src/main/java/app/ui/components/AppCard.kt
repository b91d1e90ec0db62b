/*
 * The kit's card: a full-width column drawn with the "card" component style (background, corners,
 * border, shadow and padding), the style's slot being the card's test tag and its variant the
 * given one ("notice" for a tinted card). An explicit
 * contentPadding replaces the style's padding; an onClick makes the whole card clickable.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    testTag: String? = null,
    variant: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    val style = componentStyle("card", testTag ?: "card", variant)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .applyComponentStyle(style, withPadding = false)
            .then(if (onClick != null) Modifier.appClickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(contentPadding ?: style.contentPadding()),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
