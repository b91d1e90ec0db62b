/*
 * Renders two parts of the discover header: a pill-shaped coin balance that shrinks its text and
 * icon to fit, and an auto-advancing banner pager with a scrollable row of page dots. The balance
 * measures its text once at full size and turns the width it has into one scale factor. That
 * factor sets the font sizes, the icon size and the spacing. The carousel shares one pager state
 * among the pages, the auto-advance effect and the dots. A drag or a press stops auto-advance, and
 * the dot row scrolls to follow the current page.
 */
package app.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.config.CurrencyUnit
import app.model.headerPage
import app.ui.LocalBrandStyle
import app.model.DiscoveryBanner
import app.model.ModuleConfig
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.labeledClickable
import app.ui.components.pressable
import app.ui.theme.AppTheme
import app.ui.theme.fixedLineHeight

@Composable
fun DiscoverCoinBalance(state: DiscoverUiState, onOpenWallet: () -> Unit) {
    // The visible text uses formatWan but the accessibility label uses formatPlain of the same
    // balance. Without a wallet, both fall back to fixed strings, and a tap still calls
    // onOpenWallet.
    val value = if (state.hasWallet) formatWan(state.wallet.balance) else "—"
    val spokenValue = if (state.hasWallet) formatPlain(state.wallet.balance) else "暂不可用"
    val colors = AppTheme.colors
    val shape = CircleShape
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val valueStyle = AppTheme.type.numberStyle.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
    )
    // Built from valueStyle, so only size, weight and line height differ. These sizes are the
    // scale-1 values used for measuring. The Text calls below copy them again with scaled sizes.
    val unitStyle = valueStyle.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    // 屏幕宽度减去两侧边距与 76dp 预留，且不小于 48dp。
    val capsuleMaxWidth = (LocalConfiguration.current.screenWidthDp.dp - AppTheme.dimens.screenPadding * 2 - 76.dp)
        .coerceAtLeast(48.dp)
    BoxWithConstraints(
        Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp, max = capsuleMaxWidth)
            .labeledClickable("可用${CurrencyUnit.coinUnit} $spokenValue", onOpenWallet)
            .testTag("discover-header-balance"),
        contentAlignment = Alignment.Center,
    ) {
        // Measured at full size with softWrap off, so textWidth is the natural one-line width in
        // pixels of the number plus the unit. It does not include the icon or the gaps.
        val textWidth = textMeasurer.measure(value, valueStyle, softWrap = false).size.width +
            textMeasurer.measure(CurrencyUnit.coinUnit, unitStyle, softWrap = false).size.width
        // 文字放不下时按比例缩小字号、图标与间距。
        val scale = (with(density) { (maxWidth - 20.dp).toPx() } / (textWidth + with(density) { 28.dp.toPx() }))
            .coerceIn(0.1f, 1f)
        // Background and border blend translucent primary over surface, so the capsule colour
        // comes out opaque. The 36dp capsule sits inside the 48dp minimum touch area of the outer
        // box.
        Row(
            Modifier
                .heightIn(min = 36.dp)
                .testTag("discover-header-capsule")
                .background(colors.primary.copy(alpha = 0.08f).compositeOver(colors.surface), shape)
                .border(1.dp, colors.primary.copy(alpha = 0.15f).compositeOver(colors.surface), shape)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ConfiguredIcon(AppIcons.coin, null, Modifier.size(20.dp * scale).testTag("discover-header-coin"))
            // Bottom alignment keeps the smaller unit text on the same bottom edge as the number.
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp * scale),
                verticalAlignment = Alignment.Bottom,
            ) {
                // fixedLineHeight gets the same scaled line height as the style, so the line box
                // shrinks together with the font.
                Text(
                    value,
                    Modifier.testTag("discover-header-value").fixedLineHeight(22.sp * scale),
                    color = colors.primary,
                    softWrap = false,
                    maxLines = 1,
                    style = valueStyle.copy(fontSize = 18.sp * scale, lineHeight = 22.sp * scale),
                )
                Text(
                    CurrencyUnit.coinUnit,
                    Modifier.testTag("discover-header-unit").fixedLineHeight(18.sp * scale),
                    color = colors.secondaryText,
                    softWrap = false,
                    maxLines = 1,
                    style = unitStyle.copy(fontSize = 12.sp * scale, lineHeight = 18.sp * scale),
                )
            }
        }
    }
}

@Composable
fun DiscoverCarousel(block: ModuleConfig, items: List<DiscoveryBanner>, onOpen: (DiscoveryBanner) -> Unit) {
    // With no items, nothing is composed, not even the placeholder background.
    if (items.isEmpty()) return

    val state = rememberPagerState { items.size }
    // True only while the user drags the pager. Together with userPressed, it is a key of the
    // auto-advance effect, so every change cancels the timer and starts it again.
    val userPaused by state.interactionSource.collectIsDraggedAsState()
    var userPressed by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // Seconds between automatic page turns. Zero or a negative value turns auto-advance off.
    val intervalSeconds = block.getInt("interval_seconds")
    val scope = rememberCoroutineScope()
    val listState = rememberScrollState()
    val density = LocalDensity.current
    val indicatorWidth = 18.dp
    val indicatorWidthPx = with(density) { indicatorWidth.roundToPx() }

    // Keeps the selected dot in view by scrolling the dot row to the page index times the dot
    // width, capped at the row's maximum scroll. Example: 18dp at density 3 is 54px, so page 4
    // asks for 216px. If the row can only scroll 150px, it stops at 150.
    LaunchedEffect(state.currentPage, items.size) {
        listState.animateScrollTo((state.currentPage * indicatorWidthPx).coerceAtMost(listState.maxValue))
    }

    LaunchedEffect(items, intervalSeconds, userPaused, userPressed, owner) {
        // The early return leaves auto-advance off for a single item, for an interval of zero or
        // less, and while the user holds or drags the pager.
        if (items.size < 2 || intervalSeconds <= 0 || userPaused || userPressed) return@LaunchedEffect
        // The block runs only while the lifecycle is resumed and is cancelled on pause. After
        // resume, the full first delay starts again.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(intervalSeconds * 1000L) // 首次等待一个周期，后续周期跟随用户拖动状态启停。
            while (true) {
                // A tick is skipped while a drag, fling or earlier animation is still moving the
                // pager. The modulo wraps the last page back to the first; with 3 items, page 2
                // goes to 0.
                if (!state.isScrollInProgress) {
                    state.animateScrollToPage((state.currentPage + 1) % items.size)
                }
                delay(intervalSeconds * 1000L)
            }
        }
    }

    val colors = AppTheme.colors
    // The corner radius comes from the theme's header page config as a whole number of dp.
    val radiusDp = LocalBrandStyle.current.headerPage.getInt("hero_radius").dp
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f)
            .clip(RoundedCornerShape(radiusDp))
            .background(colors.placeholder)
            .testTag("discover-carousel"),
    ) {
        HorizontalPager(
            state = state,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(items) {
                    // Watches each gesture only to set userPressed for the auto-advance effect; it
                    // does not consume events, so the pager still gets drags. The handler restarts
                    // when items change.
                    awaitEachGesture {
                        // requireUnconsumed = false lets the press register even when the pager
                        // has already handled the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        userPressed = true
                        try {
                            // Loops until every pointer is up. The finally block clears the flag
                            // even when the gesture coroutine is cancelled, so auto-advance is not
                            // left blocked.
                            do {
                                val event = awaitPointerEvent()
                            } while (event.changes.any { it.pressed })
                        } finally {
                            userPressed = false
                        }
                    }
                },
        ) { page ->
            val banner = items[page]
            // Banners whose linkType is "NONE" get no press handler and cannot be opened. All
            // other banners call onOpen with themselves.
            val slideModifier = Modifier
                .fillMaxSize()
                .then(if (banner.linkType == "NONE") Modifier else Modifier.pressable(onClick = { onOpen(banner) }))
                .testTag("discover-slide-${banner.id}")
            Box(slideModifier) {
                // The URL is resolved through CurrencyUnit before loading. The placeholder colour shows
                // while loading, and a failed load shows the banner title centred, so the slide
                // still carries its text.
                SubcomposeAsyncImage(
                    model = CurrencyUnit.resolveUrl(banner.imageUrl),
                    contentDescription = banner.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    loading = { Box(Modifier.fillMaxSize().background(colors.placeholder)) },
                    error = {
                        Box(
                            Modifier.fillMaxSize().background(colors.placeholder),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppText(
                                banner.title,
                                Modifier.padding(16.dp),
                                style = AppTheme.type.label,
                                color = colors.onSurface,
                            )
                        }
                    },
                )
            }
        }

        // Dots appear only for two or more items, the same threshold auto-advance uses.
        if (items.size > 1) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .height(48.dp)
                    .testTag("discover-carousel-indicators"),
            ) {
                Row(
                    Modifier.horizontalScroll(listState),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    items.forEachIndexed { index, _ ->
                        val selected = state.currentPage == index
                        // Each dot has an 18dp by 48dp touch area around a 4dp mark. A tap
                        // launches the page animation in the remembered scope, because the press
                        // callback is not a coroutine. The semantics block exposes the one-based
                        // position and whether that dot is the current page.
                        Box(
                            Modifier
                                .width(indicatorWidth)
                                .height(48.dp)
                                .pressable(onClick = { scope.launch { state.animateScrollToPage(index) } })
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "第${index + 1}张轮播图"
                                    this.selected = state.currentPage == index
                                }
                                .testTag("discover-carousel-dot-$index"),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The selected mark widens from 4dp to 14dp and takes the primary
                            // colour. The others stay as faint 4dp circles.
                            Box(
                                Modifier
                                    .size(width = if (selected) 14.dp else 4.dp, height = 4.dp)
                                    .background(
                                        color = if (selected) colors.primary else colors.secondaryText.copy(alpha = 0.3f),
                                        shape = CircleShape,
                                    )
                                    .testTag("discover-carousel-mark-$index"),
                            )
                        }
                    }
                }
            }
        }
    }
}
