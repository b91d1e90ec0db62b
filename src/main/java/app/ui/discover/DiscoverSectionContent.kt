/*
 * Renders one discover-page section: an optional header whose click target depends on
 * section.kind, then a spaced column whose body is chosen by the same kind string. Loading flags,
 * content lists, the capability set and per-part messages come from DiscoverState, and welfare
 * content comes from WelfareState. Every user action goes out through the callbacks, so the
 * function holds no state of its own. A kind outside carousel, notice, welfare, menus and sign_in
 * still gets its header but has an empty body.
 */
package app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import app.model.Capability
import app.model.DiscoverData
import app.model.DiscoveryBanner
import o0.LocalResourceBundle
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.IconTile
import app.ui.components.LoadingSkeleton
import app.ui.components.MessageBanner
import app.ui.components.SectionHeader
import app.ui.components.SkeletonType
import app.ui.components.applyComponentStyle
import app.ui.components.componentStyle
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme

/**
 * onNoticeSelected may be null; in that case a notice tap calls onNoticeFallback and the tapped id
 * is dropped.
 */
@Composable
internal fun SectionContent(
    section: DiscoverData,
    state: DiscoverState,
    welfare: WelfareState,
    colors: AppColors,
    onTasks: () -> Unit,
    onReading: () -> Unit,
    onProducts: () -> Unit,
    onSignIn: () -> Unit,
    onMessageAction: () -> Unit,
    onCarouselSlide: (DiscoveryBanner) -> Unit,
    onNoticeSelected: ((String) -> Unit)?,
    onNoticeFallback: () -> Unit,
    onWelfareOpen: () -> Unit,
    onWelfareClaim: () -> Unit,
    onWelfareDetail: () -> Unit,
    onWelfareMore: () -> Unit,
    onWelfareSlot: (String) -> Unit,
    onWelfareMealInput: (WelfarePeriod, String) -> Unit,
    onGiftClick: () -> Unit,
    onCoinsClick: () -> Unit,
    onRankClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val bundle = LocalResourceBundle.current
    // Both gaps are raw numbers from the resource bundle wrapped in Dp: section_gap pads the
    // bottom of the whole section, and item_gap spaces the children of the body column.
    val sectionGap = Dp(bundle.dimens.dp("section_gap"))
    val itemGap = Dp(bundle.dimens.dp("item_gap"))
    Column(
        modifier = Modifier.fillMaxWidth().applyComponentStyle(componentStyle("section")).padding(bottom = sectionGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 1. 分区 header：按 kind 决定点击跳转。
        if (section.hasHeader) {
            // The more text is passed only when hasMore is true, and headers of any kind other
            // than tasks, reading or products get a null onClick.
            SectionHeader(
                title = section.headerTitle,
                moreText = if (section.hasMore) section.text("more_text") else null,
                onClick = when (section.kind) {
                    "tasks" -> onTasks
                    "reading" -> onReading
                    "products" -> onProducts
                    else -> null
                },
            )
            // This gap between header and body exists only when a header is drawn.
            Spacer(Modifier.size(Dp(section.dp("title_gap"))))
        }
        // 2. 内容按 kind 分发。
        Column(
            verticalArrangement = Arrangement.spacedBy(itemGap),
            horizontalAlignment = Alignment.Start,
        ) {
            when (section.kind) {
                "carousel" -> {
                    // The skeleton needs both conditions, so a reload with cached slides keeps
                    // them on screen: carouselLoading true with 3 slides still draws the carousel.
                    if (state.carouselLoading && state.carousel.isEmpty()) {
                        LoadingSkeleton(SkeletonType.Asset)
                    } else {
                        // 按能力集过滤运营 slide：宿主不具备的业务 target 不在轮播上显示。
                        val visibleCarousel = state.carousel.filter { it.isVisibleTo(state.capabilities) }
                        // The filter runs on every recomposition, and if no slide passes,
                        // DiscoverCarousel receives an empty list.
                        DiscoverCarousel(section = section, banners = visibleCarousel, onBannerClick = onCarouselSlide)
                    }
                    // The carousel message appears under either branch and shares onMessageAction
                    // with the notice and sign-in messages.
                    state.carouselMessage?.let { MessageBanner(message = it, onAction = onMessageAction) }
                }
                "notice" -> {
                    // With no notices the ticker is left out, but noticeMessage can still show.
                    if (state.notices.isNotEmpty()) {
                        NoticeTicker(notices = state.notices, onSelected = { id ->
                            if (onNoticeSelected != null) onNoticeSelected(id) else onNoticeFallback()
                        })
                    }
                    state.noticeMessage?.let { MessageBanner(message = it, onAction = onMessageAction) }
                }
                "welfare" -> {
                    DiscoverWelfare(state = welfare, onOpen = onWelfareOpen, onMealInput = onWelfareMealInput, onClaim = onWelfareClaim, onOpenDetail = onWelfareDetail, onClaimMore = onWelfareMore, onClaimSlot = onWelfareSlot)
                    // 白拿好物入口：有礼品能力才显示。
                    if (Capability.Gift in state.capabilities) {
                        AppCard(
                            onClick = onGiftClick,
                            modifier = Modifier.testTag("discover-welfare-gifts"),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(AppDimens.rowGap()),
                            ) {
                                IconTile(icon = AppIcons.tileIcon())
                                // weight(1f) gives the text column the leftover row width, which
                                // pushes the badge icon to the end.
                                Column(modifier = Modifier.weight(1f)) {
                                    AppText(text = "每日打卡 · 白拿好物", style = AppTheme.typography.titleStyle(), color = colors.titleColor)
                                    AppText(text = "每天看广告打卡，连续达标送礼品券", style = AppTheme.typography.bodyStyle(), color = colors.bodyColor)
                                }
                                Icon(imageVector = AppIcons.badgeIcon(), contentDescription = null, tint = colors.iconTint)
                            }
                        }
                    }
                }
                "menus" -> DiscoverTiles(section = section, state = state, onReading = onReading, onProducts = onProducts, onCoins = onCoinsClick, onRank = onRankClick, onTasks = onTasks, onSignIn = onSignIn, onSettings = onSettingsClick)
                "sign_in" -> {
                    // Unlike the carousel, a pending sign-in always replaces the row with a
                    // skeleton, whatever data is already present.
                    if (state.signInPending) LoadingSkeleton(SkeletonType.Asset) else DiscoverSignInRow(state = state, onSignIn = onSignIn)
                    state.signInMessage?.let { MessageBanner(message = it, onAction = onMessageAction) }
                }
            }
        }
    }
}
