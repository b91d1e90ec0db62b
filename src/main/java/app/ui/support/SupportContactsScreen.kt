/*
 * Renders a support provider's contacts from state read off SupportContactsViewModel. The top bar
 * is always drawn, and below it exactly one branch renders: a skeleton while loading, an error
 * view, an empty notice, or the contact list. The list sits inside SupportContactActions,
 * which supplies the open callback. Tapping a row only hands that contact to open.
 */
package app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.SupportProvider
import app.ui.components.AdLazyColumn
import app.ui.components.AppCard
import app.ui.components.AppColorRole
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.AppNavBar
import app.ui.components.AppLoadingBlock
import app.ui.components.ErrorState
import app.ui.components.IconListItem
import app.ui.components.SectionHeader
import app.ui.components.StateChip
import app.ui.components.SupportContactActions
import app.ui.components.ConfiguredIcon as drawIcon
import app.ui.theme.AppTheme

/**
 * 多联系方式列表：渲染 provider 的 unavailableContacts，点击联系方式交给 open 处理。
 * 加载中显示骨架，出错时可重试；provider 不可用 / 无联系方式时给出空态。
 */
@Composable
fun SupportContactsScreen(vm: SupportContactsViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(title = "联系方式", onBack = onBack)
        // Branch order matters: isLoading is tested first, so any errorMessage or provider left
        // from an earlier load stays hidden until loading ends, and an error wins over provider
        // data.
        when {
            vm.isLoading -> AppLoadingBlock()
            // vm::load is passed as the retry action, so retrying runs the same loader again from
            // this view.
            vm.errorMessage != null -> ErrorState(vm.errorMessage ?: "", vm::load)
            // A missing provider and a provider with an empty contact list both show this notice,
            // so the else branch always has at least one contact to list.
            vm.provider == null || vm.provider!!.unavailableContacts.isEmpty() ->
                Column(Modifier.fillMaxSize().padding(AppTheme.dimens.pagePadding), horizontalAlignment = Alignment.Start) {
                    AppText("暂未配置联系方式", style = AppTheme.type.body)
                    AppText("请返回后查看已配置的群聊入口，或稍后重试", color = AppTheme.colors.textSecondary, style = AppTheme.type.caption)
                }
            else -> {
                // Copying the provider into a local val lets the null check narrow p to non-null
                // for all the nested lambdas below, instead of reading vm.provider again.
                val p: SupportProvider? = vm.provider
                if (p != null) {
                    SupportContactActions { open ->
                        AdLazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(AppTheme.dimens.pagePadding),
                            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                        ) {
                            item {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // Only a source equal to "official" gets the verified icon;
                                    // any other source shows the person icon.
                                    val icon = if (p.source == "official") AppIcons.verified() else AppIcons.person()
                                    drawIcon(icon, contentDescription = null, tint = AppTheme.colors.iconTint)
                                    Spacer(Modifier.width(AppTheme.dimens.spacing))
                                    AppText(p.name, modifier = Modifier.weight(1f), style = AppTheme.type.body)
                                    StateChip(p.roleLabel, AppColorRole.Muted)
                                }
                            }
                            item { SectionHeader("联系方式") }
                            item {
                                AppCard {
                                    val contacts = p.unavailableContacts
                                    // isFirst and isLast come from the index, so the card can
                                    // style its first and last rows; with one contact, idx 0
                                    // equals lastIndex 0 and both flags are true.
                                    contacts.forEachIndexed { idx, c ->
                                        val label = c.label
                                        // A blank value is replaced by a hint: kind "wechat" gets
                                        // the QR-code hint, and every other kind gets the
                                        // online-service hint.
                                        val subtitle = c.value.ifBlank {
                                            if (c.kind == "wechat") "查看二维码，添加客服微信" else "点击进入在线客服"
                                        }
                                        // Only kind "phone" gets the phone icon; "wechat" and all
                                        // other kinds reuse the verified icon.
                                        val icon = if (c.kind == "phone") AppIcons.phone() else AppIcons.verified()
                                        IconListItem(
                                            title = label,
                                            leadingIcon = icon,
                                            subtitle = subtitle,
                                            isFirst = idx == 0,
                                            isLast = idx == contacts.lastIndex,
                                            onClick = { open(c) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
