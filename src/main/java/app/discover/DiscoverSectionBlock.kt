/*
 * Lays out one discover-page module as a full-width column styled with the "section" surface. The
 * column holds an optional header derived from the module's key and flags, then a body chosen by
 * the same key. The body reads notices, banners, menus and sign-in data from content
 * (DiscoverState), and welfare data from state (DiscoverFilter). Every tap is forwarded to a
 * constructor callback without being handled here. A key outside the listed cases gets no body,
 * but its header may still render.
 */
package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.DiscoveryBanner
import app.model.ModuleConfig
import app.ui.components.AppCard
import app.ui.components.ButtonTheme
import app.ui.components.AppLoadingBlock
import app.ui.components.EmptyState2
import app.ui.components.SectionHeader
import app.model.headerPage
import app.ui.LocalBrandStyle
import app.ui.discover.DiscoverSignInRow
import app.ui.discover.WelfareCommunity
import app.ui.theme.AppColors

/**
 * Module section: an optional title row followed by the content for the module's key.
 */
class DiscoverSectionBlock(
    private val module: ModuleConfig,
    private val state: DiscoverFilter,
    private val onWelfareMore: () -> Unit,
    private val onTasks: () -> Unit,
    private val onReading: () -> Unit,
    private val onProducts: () -> Unit,
    private val content: DiscoverState,
    private val onCarouselSelect: (DiscoveryBanner) -> Unit,
    private val onNoticeMore: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onItemId: ((String) -> Unit)?,
    private val onItemFallback: () -> Unit,
    private val onWelfareTap: () -> Unit,
    private val onWelfareRecord: (String, String) -> Unit,
    private val onWelfareMeal: () -> Unit,
    private val onWelfareWater: () -> Unit,
    private val onWelfareCoin: () -> Unit,
    private val onWelfareSelect: (String) -> Unit,
    private val onGiftClick: () -> Unit,
    private val onMenuTap: () -> Unit,
    private val onMenuOpen: () -> Unit,
    private val onMenuMore: () -> Unit,
    private val colors: AppColors,
) {
    // Prefers the id callback; falls back to the plain action when none is set.
    private fun dispatchId(onId: ((String) -> Unit)?, onFallback: () -> Unit, id: String) {
        // The fallback receives no id, so the id is dropped whenever onId is null.
        if (onId != null) onId(id) else onFallback()
    }

    @Composable
    fun renderSection() {
        val headerPage = LocalBrandStyle.current.headerPage
        // The theme's header-page "item_gap" dimension becomes the vertical spacing between body
        // items, not between the header and the body.
        val itemGap = headerPage.dimen("item_gap").dp
        val surface = ButtonTheme.surfaceFor("section")
        Column(
            modifier = ButtonTheme.applySurface(
                modifier = Modifier.fillMaxWidth(),
                surface = surface,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title block, shown only when the module enables it
            if (module.isShowTitle) {
                // Only the welfare module can have a subtitle, and only when the welfare status
                // reports active welfare. A null status or a false flag leaves the subtitle out.
                val sub = when {
                    module.key == "welfare" && state.welfareStatus?.hasActiveWelfare() == true -> "好好生活，也有小收获"
                    else -> null
                }
                // The welfare module always gets a fixed "more" label, even when showMore is
                // false. Other modules show their configured "more_text" only if showMore is set.
                val more = when {
                    module.key == "welfare" -> "更多福利"
                    module.showMore -> module.stringValue("more_text")
                    else -> null
                }
                // The tap target is chosen separately from the label. For example, "tasks" with
                // showMore false passes onTasks with a null moreText, while "notice" or "menus"
                // gets no action at all.
                val moreAction: (() -> Unit)? = when (module.key) {
                    "products" -> onProducts
                    "tasks" -> onTasks
                    "reading" -> onReading
                    "welfare" -> onWelfareMore
                    else -> null
                }
                SectionHeader(
                    title = module.title,
                    moreText = more,
                    onClick = moreAction,
                    subtitle = sub,
                )
                // This gap from the module's "title_gap" value exists only when the title is
                // shown, so untitled modules start directly with their body.
                Spacer(Modifier.size(module.floatValue("title_gap").dp))
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(itemGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each branch below chooses the body for the module key. Notice, carousel and
                // sign-in branches also show their own error notice under the content, and each of
                // those error notices is wired to onNoticeMore.
                when (module.key) {
                    "notice" -> {
                        if (content.notices.isNotEmpty()) {
                            // Keying remember on both callbacks rebuilds the lambda only when one
                            // of them changes, so NoticeTicker receives the same reference across
                            // recompositions.
                            val onNoticeId = remember(onItemId, onItemFallback) {
                                { id: String -> dispatchId(onItemId, onItemFallback, id) }
                            }
                            DiscoverNoticeTicker(content.notices, onNoticeId)
                        }
                        // The error notice is checked separately from the list, so a stale ticker
                        // and an error can both show at once.
                        if (content.noticesError != null) {
                            EmptyState2.errorNotice(
                                message = content.noticesError,
                                onClick = onNoticeMore,
                            )
                        }
                    }
                    "carousel" -> {
                        // The placeholder replaces the carousel only on a first load with no
                        // banners yet. When a reload happens with banners already present, those
                        // banners stay visible.
                        if (content.isBannersLoading && content.banners.isEmpty()) {
                            AppLoadingBlock()
                        } else {
                            // Banners are filtered against the current audience before display. If
                            // every banner is filtered out, DiscoverCarousel still gets called,
                            // with an empty list.
                            val visibleBanners = content.banners.filter { banner ->
                                banner.isVisibleTo(content.audience)
                            }
                            DiscoverCarousel(
                                block = module,
                                items = visibleBanners,
                                onOpen = onCarouselSelect,
                            )
                        }
                        if (content.bannersError != null) {
                            EmptyState2.errorNotice(
                                message = content.bannersError,
                                onClick = onNoticeMore,
                            )
                        }
                    }
                    "gift" -> AppCard(
                        modifier = Modifier.testTag("discover-welfare-gifts"),
                        onClick = onGiftClick,
                    ) {
                        // The card's content lambda runs in ColumnScope, which is passed through
                        // as the scope the gift block expects.
                        DiscoverGiftCardBlock(colors)
                            .renderCard(this)
                    }
                    "menus" -> {
                        // The menu-id action is filled with onMenuMore, so menu taps that carry no
                        // dedicated callback end up there.
                        DiscoverTiles(
                            items = module,
                            state = content,
                            onOpenReading = onReading,
                            onOpenShop = onProducts,
                            onOpenInvite = onMenuTap,
                            onOpenFamily = onMenuOpen,
                            onOpenTasks = onTasks,
                            onOpenSignIn = onSignIn,
                            onOpenRewardBox = onMenuMore,
                        )
                    }
                    "welfare" -> WelfareCommunity(
                        state = state,
                        onReserve = onWelfareTap,
                        onClaim = onWelfareRecord,
                        onRetry = onWelfareMeal,
                        onCheck = onWelfareWater,
                        onDismiss = onWelfareCoin,
                        onOpen = onWelfareSelect,
                        compactWhenTitlesHidden = !module.isShowTitle,
                    )
                    "sign_in" -> {
                        // Unlike the carousel, the sign-in card is swapped for the placeholder
                        // whenever loading is true, even if earlier data exists.
                        if (content.isSignInLoading) {
                            AppLoadingBlock()
                        } else {
                            DiscoverSignInRow(content, onSignIn)
                        }
                        // The sign-in error shows whether or not loading is in progress, so it can
                        // appear together with the placeholder.
                        if (content.signInError != null) {
                            EmptyState2.errorNotice(
                                message = content.signInError,
                                onClick = onNoticeMore,
                            )
                        }
                    }
                }
            }
        }
    }
}
