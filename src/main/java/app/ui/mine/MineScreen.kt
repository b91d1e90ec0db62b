/*
 * Renders the personal "mine" tab from a MineState and passes user actions back out as callbacks.
 * MineScreen stacks a navigation bar over a pull-to-refresh area. That area shows one of three
 * things: a loading view, a full-screen error with retry, or a lazy list holding an optional error
 * banner and the main content block. MineScreen also triggers a silent refresh on every lifecycle
 * resume after the first one, and it shows each toast message before asking the caller to consume
 * it. MineProfileCard, MineAssetsCard, MineServiceRow and MineServiceTile draw a user header, an
 * assets hero and service entries. The two service composables share an icon-in-rounded-box look
 * whose corner radius comes from the "input_radius" config dimension.
 */
package app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.R
import app.config.LocalAppConfig
import app.ui.components.ImageSource
import app.model.UserProfile
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppAvatar
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppLoading
import app.ui.components.AppMessage
import app.ui.components.AppTag
import app.ui.components.AppTagStyle
import app.ui.components.AppText
import app.ui.components.AssetsHeroCard
import app.ui.components.HeroScene
import app.ui.components.IconButton
import app.ui.components.ImageAsset
import app.ui.components.LocalToastHost
import app.ui.components.NavigationBar
import app.ui.components.RefreshBox
import app.ui.components.appClickable
import app.ui.components.fillScreen

/**
 * Hosts the whole tab and decides which body to show from MineState. Kotlin evaluates default
 * arguments in declaration order, so later defaults can reuse earlier parameters.
 * onOpenChangePhone falls back to onOpenBindPhone, onOpenAccount to onOpenSettings, and
 * onOpenSignIn to onOpenNewUserReward. Orders, invite, scan, customer service and about default to
 * no-ops, so those entries do nothing unless the caller wires them.
 */
@Composable
fun MineScreen(
    state: MineState,
    onRefresh: () -> Unit,
    onSilentRefresh: () -> Unit,
    onRetry: () -> Unit,
    onOpenCoin: () -> Unit,
    onOpenLedger: () -> Unit,
    onOpenWechatBind: () -> Unit,
    onOpenFamily: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenChangePhone: () -> Unit = onOpenBindPhone,
    onOpenSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenNewUserReward: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenAccount: () -> Unit = onOpenSettings,
    onOpenSignIn: () -> Unit = onOpenNewUserReward,
    onOpenOrders: () -> Unit = { },
    onOpenInvite: () -> Unit = { },
    onScan: () -> Unit = { },
    onOpenCustomerService: () -> Unit = { },
    onOpenAbout: () -> Unit = { },
) {
    val colors = AppTheme.colors
    stringResource(R.string.mine_title)
    // The "mine" page config supplies the title and subtitle shown in the navigation bar below.
    val config = LocalAppConfig.current.page("mine")
    // Because the flag is saveable, it survives recreation such as a rotation. It stays false
    // after the first resume has been swallowed, so the resume that follows recreation refreshes
    // instead of being skipped a second time.
    val skipLifecycleRefresh = rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The first resume is skipped; every later resume refreshes silently.
    DisposableEffect(lifecycleOwner) {
        // A LifecycleRegistry replays events up to the current state when an observer is added. If
        // the screen is already resumed, the first ON_RESUME can arrive right at registration. The
        // observer keeps the onSilentRefresh captured when the effect started, because the effect
        // restarts only when lifecycleOwner changes.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    if (skipLifecycleRefresh.value) {
                        skipLifecycleRefresh.value = false
                    } else {
                        onSilentRefresh()
                    }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resume events from reaching onSilentRefresh once
        // this composable has left the composition or the owner has changed.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val toastHost = LocalToastHost.current
    // Keyed on the message, so the effect reruns only when the text changes. If the caller clears
    // the message to null after consumption, the same text can be shown again later, because the
    // key goes from null back to that text.
    LaunchedEffect(state.toastMessage) {
        // A null message means nothing is pending, so neither show nor onConsumeMessage runs.
        val message = state.toastMessage ?: return@LaunchedEffect
        toastHost.show(message)
        // onConsumeMessage runs only after show returns, so the message is not reported as
        // consumed before it has been handed to the toast host.
        onConsumeMessage()
    }
    val me = state.me

    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The scan action is passed both in the actions map and as an explicit trailing
        // IconButton.
        NavigationBar(
            title = config.title,
            subtitle = config.subtitle,
            tag = "mine-screen.mine-screen.header",
            actions =
                mapOf(
                    "scan" to onScan,
                    "settings" to onOpenSettings,
                ),
        ) {
            IconButton(
                icon = AppIcons.Scan,
                contentDescription = "扫一扫",
                onClick = onScan,
            )
        }

        // weight(1f) gives the refresh area all of the column height left below the navigation
        // bar.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Branch order matters. showLoading wins even when an error is present. A full-screen
            // error appears only when no profile is loaded. With a profile loaded, the error
            // becomes a banner above the content instead. Example: error set and me non-null gives
            // the list with the banner, whose action is onRefresh rather than onRetry.
            when {
                state.showLoading ->
                    Column(
                        modifier =
                            Modifier.padding(
                                start = AppTheme.spacing.pageStart,
                                top = AppDimens.LoadingPadding,
                                end = AppTheme.spacing.pageEnd,
                                bottom = AppDimens.LoadingPadding,
                            ),
                    ) {
                        AppLoading(ImageAsset.Mine)
                    }

                state.error != null && state.me == null ->
                    AppMessage(
                        text = state.error,
                        onAction = onRetry,
                        modifier = Modifier.fillMaxSize(),
                    )

                else ->
                    LazyColumn(
                        modifier = Modifier.fillScreen(),
                        contentPadding =
                            PaddingValues(
                                start = AppTheme.spacing.pageStart,
                                top = AppTheme.spacing.pageTop,
                                end = AppTheme.spacing.pageEnd,
                                bottom = AppDimens.ListBottomPadding,
                            ),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.sectionGap),
                    ) {
                        // This banner case complements the full-screen branch above, so an error
                        // is shown exactly once whether or not me is null.
                        if (state.error != null && state.me != null) {
                            // Stable item keys let the list keep the content item's identity when
                            // the banner appears or disappears above it.
                            item(key = "refresh-error") {
                                AppMessage(
                                    text = state.error,
                                    onAction = onRefresh,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // All page content is a single lazy item. sectionGap spacing therefore
                        // applies only between the banner and this block, not between sections
                        // inside it.
                        item(key = "mine-template") {
                            // me can still be null here, when there is no error, loading is off
                            // and no profile has arrived yet.
                            MineItemContent(
                                me = me,
                                state = state,
                                colors = colors,
                                onRefresh = onRefresh,
                                onOpenCoin = onOpenCoin,
                                onOpenLedger = onOpenLedger,
                                onOpenFamily = onOpenFamily,
                                onOpenMessages = onOpenMessages,
                                onOpenFeedback = onOpenFeedback,
                                onOpenChangePhone = onOpenChangePhone,
                                onOpenSettings = onOpenSettings,
                                onOpenNewUserReward = onOpenNewUserReward,
                                onOpenProfileEdit = onOpenProfileEdit,
                                onOpenAccount = onOpenAccount,
                                onOpenSignIn = onOpenSignIn,
                                onOpenOrders = onOpenOrders,
                                onOpenInvite = onOpenInvite,
                                onOpenCustomerService = onOpenCustomerService,
                                onOpenAbout = onOpenAbout,
                            )
                        }
                    }
            }
        }
    }
}

/**
 * Header card with two modes. For a guest the card has no click handler, uses 12dp instead of 16dp
 * vertical padding, shows a guest tag and a bind-WeChat area on the right. Otherwise the whole
 * card opens the profile and shows an ID/level line and a chevron.
 */
@Composable
fun MineProfileCard(
    me: UserProfile?,
    isGuest: Boolean,
    onOpenProfile: () -> Unit,
    onBindWechat: () -> Unit,
) {
    val colors = AppTheme.colors
    AppCard(
        onClick = if (isGuest) null else onOpenProfile,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = if (isGuest) 12.dp else 16.dp),
        tag = "mine-screen.mine-profile-card.card",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppAvatar(
                source = ImageSource.fromUrl(me?.avatar),
                size = 48.dp,
                contentDescription = "用户头像",
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The nickname is trimmed before the emptiness check, so "  " falls back like a
                // missing name. With me null the fallback still depends on isGuest.
                val name = me?.nickname?.trim()?.takeIf { it.isNotEmpty() } ?: if (isGuest) "游客" else "豆友"
                AppText(
                    text = name,
                    color = colors.textPrimary,
                    style = AppTheme.typography.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (isGuest) {
                    AppTag(text = "游客", style = AppTagStyle.Muted)
                } else {
                    // Example: displayId "1024" and level name "Gold" give "ID 1024 · Gold". A
                    // blank displayId gives "ID —", and a null or blank level name drops the
                    // separator entirely.
                    val info =
                        buildString {
                            append("ID ")
                            append(me?.displayId?.takeIf { it.isNotBlank() } ?: "—")
                            me?.level?.name?.takeIf { it.isNotBlank() }?.let {
                                append(" · ")
                                append(it)
                            }
                        }
                    AppText(
                        text = info,
                        color = colors.textSecondary,
                        style = AppTheme.typography.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (isGuest) {
                // Modifier order shapes this column. drawBehind draws the 1dp divider at x = 0
                // across the full measured height of the 68dp box. appClickable covers that whole
                // box, and padding is applied inside the clickable, so the content sits 12dp right
                // of the divider while the gap stays tappable.
                Column(
                    modifier =
                        Modifier
                            .width(68.dp)
                            .heightIn(min = 60.dp)
                            .drawBehind {
                                // Vertical divider on the left edge.
                                drawLine(
                                    color = colors.divider,
                                    start = Offset(0f, 0f),
                                    end = Offset(0f, size.height),
                                    strokeWidth = 1.dp.toPx(),
                                )
                            }
                            .appClickable(onClick = onBindWechat)
                            .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppIcon(
                        imageVector = AppIcons.Wechat,
                        contentDescription = "绑定微信",
                        modifier = Modifier.size(24.dp),
                        tint = colors.wechat,
                    )
                    AppText(
                        text = "绑定微信",
                        color = colors.wechat,
                        style = AppTheme.typography.caption,
                        maxLines = 1,
                    )
                }
            } else {
                // The chevron appears only in the non-guest layout, where the card itself is
                // clickable.
                AppIcon(
                    imageVector = AppIcons.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.iconMuted,
                )
            }
        }
    }
}

/**
 * Forwards state.assets and onOpenAssets to the shared AssetsHeroCard with the Mine scene and a
 * fixed tag.
 */
@Composable
private fun MineAssetsCard(
    state: MineState,
    onOpenAssets: () -> Unit,
    onOpenLedger: () -> Unit,
) {
    AssetsHeroCard(
        state.assets,
        onOpenAssets,
        tag = "mine-screen.mine-assets-card.hero",
        scene = HeroScene.Mine,
    )
}

/**
 * One full-width list entry for a MineService, made of an icon box, a title and a chevron. The
 * whole row triggers item.onClick. appClickable comes before heightIn and padding, so the touch
 * area includes the padding. The minimum height applies to the padded total, leaving the content
 * rowMinHeight minus 20dp at minimum.
 */
@Composable
private fun MineServiceRow(item: MineService) {
    val colors = AppTheme.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .appClickable(onClick = item.onClick)
                .heightIn(min = AppTheme.spacing.rowMinHeight)
                .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The corner radius is read on each composition from the config styles "input_radius"
        // value, converted to dp. MineServiceTile uses the same value, so both variants stay
        // visually consistent.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .background(
                        colors.iconContainer,
                        RoundedCornerShape(LocalAppConfig.current.styles.dimen("input_radius").dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(
                imageVector = item.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.iconTint,
            )
        }
        // weight(1f) lets the title take all remaining width, pushing the chevron to the row's
        // end.
        AppText(
            text = item.title,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = AppTheme.typography.body,
        )
        AppIcon(
            imageVector = AppIcons.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colors.arrow,
        )
    }
}

/**
 * Compact card form of a MineService for use in grids. The caller's modifier sets its size, for
 * example a weight inside a Row. The whole card triggers item.onClick.
 */
@Composable
private fun MineServiceTile(
    item: MineService,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Horizontal padding is only 3dp, so narrow tiles keep as much width as possible for the
    // title.
    AppCard(
        modifier = modifier,
        onClick = item.onClick,
        contentPadding = PaddingValues(horizontal = 3.dp, vertical = 12.dp),
        tag = "mine-screen.mine-service-tile.card",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .background(
                            colors.iconContainer,
                            RoundedCornerShape(LocalAppConfig.current.styles.dimen("input_radius").dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.iconTint,
                )
            }
            // The smaller 11sp body text with up to two ellipsized lines lets longer titles fit in
            // a narrow tile without widening it.
            AppText(
                text = item.title,
                color = colors.textPrimary,
                style = AppTheme.typography.body.copy(fontSize = 11.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
