/*
 * Kit pieces the shop's address pages name: the add button and the empty state with its add
 * action, the confirm dialog and the loading skeleton under the screens' parameter names, a plain
 * status container, the region field's read-only input that opens its picker, and the bottom sheet
 * with the screens' dismiss name.
 */
package app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme

@Composable
fun AddAddressButton(onClick: () -> Unit) {
    AppBlockButton("新增收货地址", onClick, style = ButtonStyle.Ghost)
}

@Composable
fun AddressEmptyState(onAdd: () -> Unit) {
    EmptyState(title = "还没有收货地址", icon = AppIcons.LocationIcon, actionLabel = "新增收货地址", onAction = onAdd)
}

@Composable
fun AppConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    destructive: Boolean = false,
    loading: Boolean = false,
) {
    ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, danger = destructive, loading = loading)
}

@Composable
fun AppSkeleton(kind: SkeletonKind, modifier: Modifier = Modifier) {
    AppLoadingBlock(modifier)
}

@Composable
fun StatusContainer(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

/** A read-only field: a tap runs onClick (the region field opens its picker). */
@Composable
fun TextInputField(
    value: String,
    onClick: () -> Unit,
    placeholder: String,
    label: String,
    enabled: Boolean,
    testTag: String,
) {
    val colors = AppTheme.colors
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        AppText(label, color = colors.textSecondary, style = AppTheme.type.caption)
        Box(
            Modifier.fillMaxWidth()
                .border(1.dp, colors.divider, RoundedCornerShape(8.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .testTag(testTag)
                .padding(12.dp),
        ) {
            AppText(value.ifBlank { placeholder }, color = if (value.isBlank()) colors.textMuted else colors.textPrimary)
        }
    }
}

@Composable
fun AppBottomSheet(
    title: String,
    onDismissRequest: () -> Unit,
    scrollable: Boolean,
    testTag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppBottomSheet(onDismiss = onDismissRequest, title = title, scrollable = scrollable, testTag = testTag, content = content)
}

@Composable
fun AppNavBar(title: String, onBack: (() -> Unit)?, testTag: String, actions: @Composable RowScope.() -> Unit) {
    AppNavBar(title, Modifier.testTag(testTag), onBack = onBack, actions = actions)
}
