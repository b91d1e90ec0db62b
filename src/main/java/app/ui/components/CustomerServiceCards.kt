/*
 * Renders one support card for the directory's official provider and one for its personal
 * provider, each with an icon, name, caption, role chip and a row of contact actions. The `open`
 * callback supplied by `SupportContactActionsContent` handles any contact the user picks directly.
 * `onContacts` receives a provider's `source` when the user asks for its full contact list. The
 * only local state is the provider whose group list is showing. Setting it brings up a bottom
 * sheet, and clearing it on dismiss or on a pick closes that sheet.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.SupportDirectory
import app.model.SupportProvider
import app.ui.theme.AppTheme
import app.ui.theme.ComponentSpacing
import app.ui.theme.SizeTokens

@Composable
fun CustomerServiceCards(
    directory: SupportDirectory,
    onContacts: (String) -> Unit
) {
    // Non-null only while a provider with two or more available contacts has its group picker
    // open. It is read at the bottom of the function to decide whether the sheet is composed.
    var selectedGroup by remember { mutableStateOf<SupportProvider?>(null) }
    // `open` is the action this wrapper supplies for a chosen contact. Both the single-contact
    // shortcut and the sheet items route through it.
    SupportContactActions { open ->
        val spacing = ComponentSpacing
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.paddingSm.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Cards are always drawn official first, then personal. Each provider's `source`
            // string, compared against "official", chooses the card variant, icon, caption and
            // fallback button label.
            listOfNotNull(directory.official, directory.personal).forEach { p ->
                AppCard(
                    variant = if (p.source == "official") "notice" else "",
                    contentPadding = PaddingValues(spacing.paddingSm.dp)
                ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(spacing.paddingMd.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Square tile sized to the control height with rounded corners; the 22
                            // dp icon is centred inside it.
                            Box(
                                modifier = Modifier
                                    .size(spacing.controlHeight.dp)
                                    .background(
                                        AppTheme.colors.iconBackground,
                                        RoundedCornerShape(SizeTokens.iconSizeSm)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                ConfiguredIcon(
                                    imageVector = if (p.source == "official") AppIcons.support else AppIcons.person,
                                    null,
                                    modifier = Modifier.size(22.dp),
                                    tint = AppTheme.colors.primary
                                )
                            }
                            // Weight 1f lets the text column take the width left after the icon
                            // tile, so the role chip sits at the row's trailing edge.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                AppText(p.name, color = AppTheme.colors.textPrimary, style = AppTheme.type.title)
                                AppText(
                                    if (p.source == "official") "使用帮助 · 问题咨询" else "交流经验 · 专属帮助",
                                    color = AppTheme.colors.textSecondary,
                                    style = AppTheme.type.caption
                                )
                            }
                            StateChip(p.roleLabel, AppColorRole.Muted)
                        }

                    Spacer(Modifier.height(spacing.paddingXs.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(spacing.paddingXs.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The join button appears only when there is something to join. One
                        // available contact opens immediately; two or more store the provider so
                        // the picker sheet appears instead.
                        if (p.availableContacts.isNotEmpty()) {
                            AppButton(
                                text = "快捷入群",
                                modifier = Modifier.weight(1f),
                                size = ButtonSize.Lg,
                                onClick = {
                                    if (p.availableContacts.size == 1) {
                                        open(p.availableContacts.first())
                                    } else {
                                        selectedGroup = p
                                    }
                                }
                            )
                        }
                        if (p.unavailableContacts.isNotEmpty()) {
                            // Label and style depend on whether the join button is also shown. If
                            // both show, this one reads "联系方式" and is outlined. If it stands alone
                            // it is primary and reads "联系客服" for the official source, or "联系" plus
                            // the role label for others. For example, a role label of "群主" yields
                            // "联系群主".
                            AppButton(
                                text = if (p.availableContacts.isNotEmpty()) "联系方式" else if (p.source == "official") "联系客服" else "联系${p.roleLabel}",
                                modifier = Modifier.weight(1f),
                                style = if (p.availableContacts.isEmpty()) ButtonStyle.Primary else ButtonStyle.Outline,
                                size = ButtonSize.Lg,
                                onClick = { onContacts(p.source) }
                            )
                        }
                        // Checked on the full `contacts` list, independently of the two button
                        // conditions above. The placeholder gets a 32 dp minimum height.
                        if (p.contacts.isEmpty()) {
                                AppText(
                                    "联系方式暂未配置",
                                    modifier = Modifier.heightIn(min = 32.dp).wrapContentHeight(),
                                    color = AppTheme.colors.textSecondary,
                                    style = AppTheme.type.caption
                                )
                        }
                    }
                }
            }
        }
        // The sheet exists only while `selectedGroup` is set. Dismissing it resets the state to
        // null, which removes it on the next recomposition.
        selectedGroup?.let { provider ->
            AppBottomSheet(
                title = "选择交流群",
                onDismiss = { selectedGroup = null }
            ) {
                // Each item clears the selection before calling `open`, so the sheet closes as the
                // contact is opened. A blank contact value shows a join prompt as the subtitle
                // instead of an empty line.
                provider.availableContacts.forEach { contact ->
                    IconListItem(
                        title = contact.label,
                        subtitle = contact.value.ifBlank { "点击加入群聊" },
                        leadingIcon = AppIcons.groupChat,
                        onClick = {
                            selectedGroup = null
                            open(contact)
                        }
                    )
                }
            }
        }
    }
}
