/*
 * Kit pieces the settings pages name: the page header with its test tag (the nav bar), a list row
 * with a control at its end (the kit's row beside the control), and a switch in the theme's
 * colours, which the kit has under no other name.
 */
package app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import app.ui.theme.AppTheme

@Composable
fun AppViewHeader(title: String, onBack: (() -> Unit)?, testTag: String, subtitle: String? = null) {
    AppNavBar(title = title, modifier = Modifier.testTag(testTag), subtitle = subtitle, onBack = onBack)
}

@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(checkedTrackColor = AppTheme.colors.primary),
    )
}

@Composable
fun IconListItem(
    title: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    isFirst: Boolean = false,
    showChevron: Boolean = true,
    testTag: String? = null,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconListItem(title, Modifier.weight(1f), leadingIcon = leadingIcon, isFirst = isFirst, showChevron = showChevron)
        trailing()
    }
}
