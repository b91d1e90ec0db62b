/*
 * A short status label: a StateChip in the given colour role, tagged for tests.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AppTag(
    text: String,
    color: AppColorRole = AppColorRole.Brand,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    StateChip(
        text = text,
        role = color,
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
    )
}
