/*
 * Shows the reading-category subscription page: a screen entry point connects a ReadingViewModel
 * to a stateless content composable that draws only from a SubscriptionState snapshot and reports
 * user actions through callbacks. The content picks exactly one body from the loading flag, then
 * the data's canEdit and enabled flags. It lays category cards out two per row and pins a save
 * button under the scrolling list. The entry point calls load once on entry and navigates back
 * when the state reports saved, so a successful save closes the page without the content knowing
 * about navigation.
 */
package app.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.reader.ReadingViewModel
import app.ui.components.ActionBar
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppLazyColumn
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.EmptyState
import app.ui.components.ErrorRetry
import app.ui.components.maxContentWidth
import app.ui.theme.AppTheme

/** 分类订阅页。 */
@Composable
fun ReadingSubscriptionScreen(
    vm: ReadingViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onViewAll: () -> Unit = onBack,
) {
    // Keyed on Unit, so load runs when the screen first enters composition, not on every
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the saved flag, so the effect restarts each time that value changes and calls
    // onBack only on a change to true, not on every recomposition while it stays true.
    LaunchedEffect(vm.state.saved) { if (vm.state.saved) onBack() }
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
 * Builds the page purely from the given state. Taps are never applied locally: every toggle, save,
 * clear, retry or login goes out through its callback, and the visible selection only changes when
 * a new state arrives. Previews and tests can therefore drive it with a plain SubscriptionState.
 */
@Composable
internal fun ReadingSubscriptionContent(
    state: SubscriptionState,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onToggle: (String) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onViewAll: () -> Unit = onBack,
) {
    // A local copy lets the null check below smart-cast data inside the list lambdas, which a
    // property of another object does not allow, and reads the value only once per composition.
    val data = state.data

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ActionBar(title = "阅读订阅", onBack = onBack)
        AppLazyColumn(
            modifier = Modifier.weight(1f).maxContentWidth().fillMaxWidth(),
            contentPadding = PaddingValues(AppTheme.dimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Loading is checked first, so a spinner replaces the body even when earlier data is
            // still present; when not loading and data is null, this block adds nothing and only
            // an error item can appear.
            when {
                state.loading -> {
                    item {
                        EmptyState(title = null, loading = true, modifier = Modifier.height(48.dp))
                    }
                }
                data != null -> {
                    item {
                        AppText(text = data.title, style = AppTheme.type.headline)
                        AppText(
                            text = "至少挑 ${data.minSelected} 种快乐",
                            style = AppTheme.type.body,
                            color = AppTheme.colors.secondaryText,
                        )
                    }
                    if (data.pausedCategories.isNotEmpty()) {
                        item {
                            AppText(
                                text = "已暂停：${data.pausedCategories.joinToString("、") { it.name }}",
                                style = AppTheme.type.label,
                                color = AppTheme.colors.secondaryText,
                            )
                        }
                    }
                    // Not being able to edit outranks the enabled flag: a user who cannot edit
                    // sees the login button, even when saving in the app is also disabled.
                    if (!data.canEdit) {
                        item {
                            AppButton(
                                text = "登录后订阅",
                                onClick = onLogin,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    } else if (!data.enabled) {
                        item {
                            EmptyState(
                                title = "暂不支持在 App 内保存订阅",
                                description = "请在网页端设置",
                            )
                        }
                    } else {
                        // For example, five categories give rows [a,b], [c,d], [e]; each row's key
                        // is its first category id, so ids must be distinct or the lazy list gets
                        // duplicate keys.
                        val rows = data.categories.chunked(2)
                        items(rows, key = { it.first().id }) { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { category ->
                                    val selected = category.id in state.selected
                                    // While saving, the card gets null instead of a click handler,
                                    // so selections cannot be toggled during a save.
                                    AppCard(
                                        onClick = if (state.saving) null else {
                                            { onToggle(category.id) }
                                        },
                                        modifier = Modifier
                                            .weight(1f)
                                            .semantics { this.selected = selected },
                                    ) {
                                        Column(
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(10.dp),
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 12.dp),
                                        ) {
                                            ConfiguredIcon(
                                                imageVector = if (selected) {
                                                    AppIcons.checked
                                                } else {
                                                    AppIcons.unchecked
                                                },
                                                contentDescription = null,
                                                modifier = Modifier.size(26.dp),
                                                tint = AppTheme.colors.primary,
                                            )
                                            AppText(
                                                text = category.name,
                                                style = AppTheme.type.title,
                                                color = if (selected) {
                                                    AppTheme.colors.primary
                                                } else {
                                                    AppTheme.colors.muted
                                                },
                                            )
                                        }
                                    }
                                }
                                // A lone last row gets a weighted spacer so its single card keeps
                                // half the width instead of stretching across the row.
                                if (row.size == 1) {
                                    Spacer(Modifier.weight(1f))
                                }
                            }
                        }
                        item {
                            AppText(
                                text = "已选 ${state.selected.size} / 至少 ${data.minSelected} 类",
                                style = AppTheme.type.label,
                                color = AppTheme.colors.secondaryText,
                            )
                        }
                        // When fewer categories exist than the minimum, for example two categories
                        // against a minimum of three, the selected count can never reach the
                        // minimum from these cards, so a hint and a link elsewhere are shown
                        // instead.
                        if (data.categories.size < data.minSelected) {
                            item {
                                AppText(
                                    text = "可选分类不足，请稍后再来",
                                    style = AppTheme.type.body,
                                )
                                AppButton(
                                    text = "查看全部文章",
                                    style = ButtonStyle.Text,
                                    onClick = onViewAll,
                                )
                            }
                        }
                    }
                    // Shown even when in-app saving is disabled, as long as the user can edit and
                    // already has subscriptions; it is disabled while a save is running.
                    if (data.hasSubscriptions && data.canEdit) {
                        item {
                            AppButton(
                                text = "退订全部分类",
                                onClick = onClear,
                                style = ButtonStyle.Text,
                                enabled = !state.saving,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
            // Added after whichever body branch ran, so an error can appear together with a
            // spinner or with loaded data.
            state.error?.let { err ->
                item {
                    ErrorRetry(onRetry = onRetry, message = err)
                }
            }
        }
        // Kept outside the lazy list so it stays fixed below the scrolling content, and only drawn
        // when the cards are drawn. It is enabled only once enough categories are chosen: with a
        // minimum of 3, two selections keep it disabled and a third enables it.
        if (data != null && data.canEdit && data.enabled) {
            AppButton(
                text = "保存订阅",
                onClick = onSave,
                enabled = !state.loading && state.selected.size >= data.minSelected,
                loading = state.saving,
                modifier = Modifier.maxContentWidth().fillMaxWidth().padding(AppTheme.dimens.pagePadding),
            )
        }
    }
}
