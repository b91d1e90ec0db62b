/*
 * Shows a screen where the reader picks reading categories to subscribe to and must select at
 * least a minimum number before saving. ReadingSubscriptionScreen connects a ReadingViewModel to
 * the stateless ReadingSubscriptionContent. It starts one load on entry, forwards retry, toggle,
 * save and clear-all to the model, and navigates back once the state reports a finished save.
 * ReadingSubscriptionContent draws only from ReadingViewState: a loading placeholder, a login
 * prompt, a header when subscriptions are not enabled, or a two-column grid of categories, with a
 * save button pinned below the scrolling list.
 */
package app.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppMessage
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.maxContentWidth

@Composable
fun ReadingSubscriptionScreen(
    vm: ReadingViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onViewAll: () -> Unit = onBack,
) {
    // Keyed on Unit, so load runs once each time the screen enters composition and does not run
    // again on recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // The effect restarts whenever isSaved changes, and onBack fires only when it is true, so the
    // change to true after a save navigates back. If isSaved is already true on entry, the screen
    // leaves at once.
    LaunchedEffect(vm.state.isSaved) { if (vm.state.isSaved) onBack() }
    ReadingSubscriptionContent(
        state = vm.state,
        onBack = onBack,
        onLogin = onLogin,
        onRetry = vm::load,
        onToggle = vm::toggle,
        onSave = { vm.save() },
        onClear = { vm.clearAll(true) },
        onViewAll = onViewAll,
    )
}

/**
 * Has no state of its own and draws everything from state, so it can be shown with a fixed
 * ReadingViewState; onViewAll defaults to onBack.
 */
@Composable
fun ReadingSubscriptionContent(
    state: ReadingViewState,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onToggle: (String) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onViewAll: () -> Unit = onBack,
) {
    // Read once into a local so the null check below smart-casts it, both inside the list and in
    // the save-button condition.
    val subscriptions = state.subscriptions
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(title = "阅读订阅", onBack = onBack)
        LazyColumn(
            contentPadding = PaddingValues(AppTheme.spacing.pagePadding),
            modifier = Modifier.weight(1f).maxContentWidth().fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Loading takes precedence, so nothing from subscriptions is drawn while isLoading is
            // true, even if old data is present.
            if (state.isLoading) {
                item { ReadingSubscriptionLoading() }
            } else if (subscriptions != null) {
                item {
                    AppText(subscriptions.title, style = AppTheme.typography.titleStyle)
                    AppText("至少挑 ${subscriptions.minSelected} 种快乐", color = AppTheme.colors.textSecondary, style = AppTheme.typography.bodyStyle)
                }
                if (subscriptions.pausedCategories.isNotEmpty()) {
                    item {
                        AppText(
                            "已暂停：" + subscriptions.pausedCategories.joinToString("、") { it.name },
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.captionStyle,
                        )
                    }
                }
                // Checked in order: without edit rights only the login button shows; otherwise a
                // disabled subscription shows the header; only the remaining case shows the grid.
                if (!subscriptions.canEdit) {
                    item { ActionButton("登录后订阅", onLogin, modifier = Modifier.fillMaxWidth()) }
                } else if (!subscriptions.enabled) {
                    item { ReadingSubscriptionHeader() }
                } else {
                    // Pairs categories into rows, e.g. five categories give [a,b], [c,d], [e].
                    // Each row is keyed by its first id, so category ids must be unique, because
                    // LazyColumn rejects duplicate keys.
                    val rows = subscriptions.categories.chunked(2)
                    items(rows, key = { it.first().id }) { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { category ->
                                val selected = category.id in state.selectedIds
                                AppCard(
                                    modifier = Modifier
                                        .weight(1f)
                                        .semanticsSelected(selected),
                                    onClick = if (state.isSaving) null else ({ onToggle(category.id) }),
                                ) {
                                    Column(
                                        Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        AppIcon(
                                            if (selected) AppIcons.Checked else AppIcons.Unchecked,
                                            null,
                                            modifier = Modifier.size(26.dp),
                                            tint = AppTheme.colors.accent,
                                        )
                                        AppText(
                                            category.name,
                                            color = if (selected) AppTheme.colors.accent else AppTheme.colors.textMuted,
                                            style = AppTheme.typography.labelStyle,
                                        )
                                    }
                                }
                            }
                            // In an odd last row, the spacer takes the second weight, so the
                            // single card stays half-width instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    // Counter of selected against required, e.g. 2 selected with a minimum of 3
                    // reads "2 / 3".
                    item {
                        AppText(
                            "已选 ${state.selectedIds.size} / 至少 ${subscriptions.minSelected} 类",
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.captionStyle,
                        )
                    }
                    // With fewer categories than minSelected, the minimum cannot be reached and
                    // save stays disabled, so this offers a way to all articles instead.
                    if (subscriptions.categories.size < subscriptions.minSelected) {
                        item {
                            AppText("可选分类不足，请稍后再来", style = AppTheme.typography.bodyStyle)
                            ActionButton("查看全部文章", onViewAll, variant = ButtonVariant.Text)
                        }
                    }
                }
                // Shown whenever the user has subscriptions and can edit, including when enabled
                // is false, and disabled during a save.
                if (subscriptions.hasSubscriptions && subscriptions.canEdit) {
                    item {
                        ActionButton(
                            "退订全部分类",
                            onClick = onClear,
                            modifier = Modifier.fillMaxWidth(),
                            variant = ButtonVariant.Text,
                            enabled = !state.isSaving,
                        )
                    }
                }
            }
            // Appended after any other items, so an error shows even during loading or alongside
            // stale content.
            state.errorMessage?.let { message -> item { AppMessage(onRetry = onRetry, message = message) } }
        }
        // Placed outside the LazyColumn so it stays fixed below the scrolling list, and shown
        // under the same conditions as the grid. It stays disabled until selectedIds.size reaches
        // minSelected, e.g. 2 of 3 keeps it off.
        if (subscriptions != null && subscriptions.canEdit && subscriptions.enabled) {
            ActionButton(
                "保存订阅",
                onSave,
                modifier = Modifier.maxContentWidth().fillMaxWidth().padding(AppTheme.spacing.pagePadding),
                loading = state.isSaving,
                enabled = !state.isLoading && state.selectedIds.size >= subscriptions.minSelected,
            )
        }
    }
}

/**
 * Marks the card as selected for accessibility services, since the check icon has no content
 * description and the selected state would otherwise be conveyed only visually.
 */
private fun Modifier.semanticsSelected(selected: Boolean): Modifier = this.then(
    Modifier.semantics { this.selected = selected },
)
