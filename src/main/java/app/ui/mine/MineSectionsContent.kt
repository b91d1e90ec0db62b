/*
 * Renders the sections of a "mine" screen one tree node at a time, turning each node's type string
 * into a card. The caller sets the order by calling renderSection once per node. The class itself
 * only holds the user snapshot, the shared MineState, the colors and the click callbacks, which it
 * passes into child components. Card layout and the service menu's contents come from the "mine"
 * section of the config provider, read during composition. Whether each menu item shows also
 * depends on account fields in state and on feature flags.
 */
package app.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.config.LocalConfigProvider
import app.model.AppMe
import app.model.BenefitType
import app.model.TreeNode
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.SectionHeader
import app.ui.section.SectionCard

/**
 * Holds no mutable state of its own, and each callback goes unchanged to the child component or
 * menu item that fires it, so wiring a new action means adding a constructor parameter and a
 * registry entry.
 */
class MineSectionsContent(
    private val me: AppMe?,
    private val state: MineState,
    private val onLeaderboard: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onInvite: () -> Unit,
    private val onFamily: () -> Unit,
    private val onMessages: () -> Unit,
    private val onFeedback: () -> Unit,
    private val onChannel: () -> Unit,
    private val onAbout: () -> Unit,
    private val onSettings: () -> Unit,
    private val onProfileClick: () -> Unit,
    private val onProfileAction: () -> Unit,
    private val colors: AppColors,
    private val onWalletClick: () -> Unit,
    private val onEnrollmentClick: () -> Unit,
    private val onAwaitingClick: () -> Unit,
    private val onLatestClick: () -> Unit,
    private val onNewRewardClaim: () -> Unit,
) {
    /**
     * Must be called from a composition because it reads a composition local; a node whose type
     * matches none of the branches below emits nothing.
     */
    @Composable
    fun renderSection(node: TreeNode) {
        val config = LocalConfigProvider.current.section("mine")
        when (node.type) {
            "status" -> {
                SectionCard(id = "profile") {
                    MineCardContent(
                        me = me,
                        state = state,
                        onClick = onProfileClick,
                        onMeActionClick = onProfileAction,
                    ).render()
                }
                // The risk card appears only when the constructor's user snapshot carries a risk
                // notice with a non-null message; its click goes to the feedback callback, the
                // same one the feedback menu entry uses.
                me?.riskNotice?.takeIf { it.message != null }?.let { risk ->
                    SectionCard(id = "risk") {
                        AppCardWrapper(
                            info = risk,
                            colors = colors,
                            state = state,
                        ) {
                            onFeedback()
                        }.render()
                    }
                }
            }

            "new_reward" -> {
                // The reward card shows only while isMeReady is false and a reward is present;
                // once either changes, the section disappears on recomposition.
                if (!state.isMeReady) {
                    state.newUserReward?.let { reward ->
                        SectionCard(id = "new-user-reward") {
                            CouponClaimButton(reward) { onNewRewardClaim() }.render()
                        }
                    }
                }
            }

            "assets" -> SectionCard(id = "assets") {
                ShopSection(
                    state = state,
                    onWalletClick = onWalletClick,
                    onEnrollmentClick = onEnrollmentClick,
                    onAwaitingClick = onAwaitingClick,
                    onLatestClick = onLatestClick,
                    colors = colors,
                ).render()
            }

            "support" -> {
                // Comparing with true treats a null user, a null support config or a null flag as
                // hidden.
                if (state.me?.supportConfig?.maybeDisplay == true) {
                    SectionCard(id = "customer-support") {
                        MineBadgeText(state).render()
                    }
                }
            }

            "services" -> {
                // Maps config entry keys to menu items; entries with a benefit type go through the
                // feature-flag filter further down, while entries without one skip it. The map is
                // rebuilt every time this branch composes.
                val registry = mapOf(
                    "leaderboard" to AssetItem(
                        "排行榜",
                        AppIcons.Leaderboard,
                        onLeaderboard,
                    ),
                    "sign_in" to AssetItem(
                        "签到记录",
                        AppIcons.SignIn,
                        onSignIn,
                        BenefitType.SignIn,
                    ),
                    "invite" to AssetItem(
                        "邀请好友",
                        AppIcons.Invite,
                        onInvite,
                        BenefitType.Invite,
                    ),
                    "family" to AssetItem(
                        "家庭计划",
                        AppIcons.Group,
                        onFamily,
                        BenefitType.Family,
                    ),
                    "messages" to AssetItem(
                        "我的消息",
                        AppIcons.Messages,
                        onMessages,
                    ),
                    "feedback" to AssetItem(
                        "客服与反馈",
                        AppIcons.Feedback,
                        onFeedback,
                        BenefitType.Feedback,
                    ),
                    "channel" to AssetItem(
                        "渠道管理",
                        AppIcons.Group,
                        onChannel,
                    ),
                    "about" to AssetItem(
                        "关于我们",
                        AppIcons.Info,
                        onAbout,
                    ),
                    "settings" to AssetItem(
                        "系统设置",
                        AppIcons.Settings,
                        onSettings,
                    ),
                )
                // The order follows the config list: keys are screened, then looked up. mapNotNull
                // drops unknown keys without notice, and a key listed twice gives two identical
                // items. For example, entries [about, foo, channel] become [about] for a user who
                // is not an active manager.
                val items = config.getStringList("entries")
                    .filter {
                        // The leaderboard is only listed for active members
                        if (it == "leaderboard") {
                            // All three conditions must hold; a null user or role fails the
                            // comparisons and hides the entry.
                            !state.isMeReady &&
                                state.me?.accountStatus == "ACTIVE" &&
                                (state.me?.roleInfo?.role == "MEMBER")
                        } else {
                            true
                        }
                    }
                    .mapNotNull { registry[it] }
                    .filter {
                        // This check matches on the displayed title rather than the key, so it
                        // must stay in step with the title given to the channel entry in the
                        // registry.
                        if (it.title == "渠道管理") {
                            state.me?.roleInfo?.isActiveManager ?: false
                        } else {
                            true
                        }
                    }
                    .filter {
                        // An item whose benefit is null is always kept; otherwise the flag
                        // decides.
                        it.benefit?.let { key -> state.flags.isEnabled(key) } ?: true
                    }
                // If every entry is filtered out, the whole menu card is left out, title included.
                if (items.isNotEmpty()) {
                    SectionCard(id = "menus") {
                        // The gap in dp comes from the section's item_gap, falling back to the
                        // shared defaults' value. It is used both between column rows and between
                        // tiles in a grid row.
                        val gap = config.optFloat(
                            "item_gap",
                            LocalConfigProvider.current.defaults().getFloat("item_gap"),
                        ).dp
                        Column(
                            verticalArrangement = Arrangement.spacedBy(gap),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            SectionHeader.Title(
                                text = config.getText("menu_title"),
                                modifier = Modifier.heightIn(min = 32.dp),
                            )
                            if (config.getText("menu_mode") == "grid") {
                                // Grid mode lays items out three per row: with seven items the
                                // rows hold 3, 3 and 1.
                                items.chunked(3).forEach { row ->
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(gap),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        row.forEach {
                                            MineServiceTileBridge(it, Modifier.weight(1f))
                                        }
                                        // Fill a short last row so tiles keep equal widths
                                        repeat(3 - row.size) {
                                            // In the seven-item case the last row gets two
                                            // spacers, so its single tile still takes one third of
                                            // the width.
                                            Spacer(Modifier.weight(1f))
                                        }
                                    }
                                }
                            } else {
                                // Any menu_mode other than grid falls back to the list card.
                                AppButton.Container(testTag = "mine-screen.mine-screen.card-2") {
                                    ListItemsCard(items).render(this)
                                }
                            }
                        }
                    }
                }
            }

            "footer" -> {
                // The footer only shows when the config turns it on; when shown, it displays a
                // fixed version label centered in the tertiary text color.
                if (config.getBoolean("show_brand_footer")) {
                    SectionCard(id = "footer") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AppText.Text(
                                text = "v2.1.42",
                                color = colors.textTertiary,
                                style = AppTheme.typography.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}
