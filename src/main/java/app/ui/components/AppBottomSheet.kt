/*
 * The kit's bottom sheet: Material's modal sheet, fully expanded, on the theme's surface, with an
 * optional title and the caller's column below it (scrolling unless scrollable is false), and the
 * app's messages (LocalAppMessage) shown inside its own window.
 * While dismissEnabled is false neither a drag, a tap outside nor back closes it. AppSheetActions
 * stacks the sheet's buttons under its content.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.compose.material3.ModalBottomSheetProperties
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    modifier: Modifier = Modifier,
    dismissEnabled: Boolean = true,
    scrollable: Boolean = false,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read by the state's check at the time of the gesture, so a change applies to a sheet already
    // shown.
    val canDismiss = rememberUpdatedState(dismissEnabled)
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || canDismiss.value },
    )
    ModalBottomSheet(
        onDismissRequest = { if (canDismiss.value) onDismiss() },
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
        sheetState = sheetState,
        containerColor = AppTheme.colors.surface,
        contentColor = AppTheme.colors.text,
        properties = ModalBottomSheetProperties(
            securePolicy = SecureFlagPolicy.Inherit,
            shouldDismissOnBackPress = dismissEnabled,
        ),
    ) {
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(horizontal = SizeTokens.sheetPadding)
                    .padding(bottom = SizeTokens.spaceXl)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            ) {
                if (!title.isNullOrBlank()) {
                    AppText(title, color = AppTheme.colors.textTitle, style = AppTheme.typography.dialogTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                content()
            }
            // The sheet has a window of its own over the activity's, whose message host it hides:
            // messages show here too, at the sheet's bottom edge, as in the kit's dialog.
            Box(Modifier.matchParentSize()) {
                AppMessageHost(state = LocalAppMessage.current, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

@Composable
fun AppSheetActions(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SizeTokens.spaceXs),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
        content = content,
    )
}
