/*
 * Renders two parts of the discover screen: an auto-advancing banner carousel and a coin-balance
 * pill. The carousel drives a HorizontalPager from one PagerState that several parties share. A
 * timed effect advances pages, and a pointer handler flags finger-down so that timer pauses. A row
 * of indicator dots reads the current page and jumps to a tapped one, while a second effect keeps
 * the selected dot scrolled into view. The balance pill measures its text and scales font, icon
 * and spacing down together so the amount fits on one line in the width left beside the header.
 */
package app.ui.discover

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import components.formatAmount
import components.formatAmountFull
import components.labeledClickable
import components.pressClickable
import config.AppInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import locals.LocalAppConfig
import model.DiscoverData
import app.model.DiscoveryBanner
import theme.AppTheme
import theme.numberStyle

/**
 * Supplies the pager's page count, one page per banner.
 */
private fun pageCount(list: List<DiscoveryBanner>): Int = list.size

private fun readDragged(state: State<Boolean>): Boolean = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading State.value here during composition subscribes the caller to the flag, so a flip causes
 * recomposition and changes the effect key.
 */
private fun isDragging(state: State<Boolean>): Boolean = readDragged(state)

private fun isPressing(state: MutableState<Boolean>): Boolean = readFlag(state)

private fun setPressing(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

/**
 * Shows one full-width 2:1 slide per banner, and "interval_seconds" from block sets the
 * auto-advance period.
 */
@Composable
fun DiscoverCarousel(
    block: DiscoverData,
    items: List<DiscoveryBanner>,
    onOpen: (DiscoveryBanner) -> Unit,
) {
    // Returning early means the pager and effects are never set up with zero pages.
    if (items.isEmpty()) return

    val pagerState = rememberPagerState(0, 0f) { pageCount(items) }
    val isDragged = pagerState.interactionSource.collectIsDraggedAsState()
    val pointerPressed = remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // Zero or a negative value disables auto-advance below.
    val interval = block.getInt("interval_seconds")
    val coroutineScope = rememberCoroutineScope()
    val indicatorRowScrollState = rememberScrollState()
    val density = LocalDensity.current
    // Pixel width of one 22dp indicator slot, used to turn a page index into a scroll offset.
    val indicatorSlotWidthPx = with(density) { 22.dp.roundToPx() }

    // Keeps the selected indicator dot visible in the scrollable row.
    LaunchedEffect(pagerState.currentPage, items.size) {
        // Scrolls so the selected slot starts at the row's left edge. On page 4 with 44px slots
        // (2x density) the target is 176px, capped at maxValue so the offset never passes the
        // row's end.
        indicatorRowScrollState.animateScrollTo(
            (pagerState.currentPage * indicatorSlotWidthPx)
                .coerceAtMost(indicatorRowScrollState.maxValue),
        )
    }

    // Auto-advance while resumed; restarts whenever dragging or pressing changes.
    LaunchedEffect(
        items,
        interval,
        isDragging(isDragged),
        isPressing(pointerPressed),
        owner,
    ) {
        // Bails out for a single banner, a non-positive interval, or while dragged or pressed.
        // Because those flags are keys, releasing them relaunches the effect, and the timer starts
        // over from a full interval.
        if (items.size < 2 || interval <= 0 || readDragged(isDragged) || readFlag(pointerPressed)) {
            return@LaunchedEffect
        }

        // repeatOnLifecycle suspends until RESUMED and cancels the loop when the owner drops below
        // it, so no pages turn while paused; on resume it restarts with a fresh delay.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // interval is in seconds, so 5 gives a 5000 ms wait before each step.
                delay(interval * 1000L)
                // Skips the step while a scroll, such as a fling or a dot tap, is already running,
                // so the two animations don't compete.
                if (!pagerState.isScrollInProgress) {
                    // Wraps back to the first page: with 3 banners on page 2, (2+1)%3 is 0.
                    pagerState.animateScrollToPage((pagerState.currentPage + 1) % items.size)
                }
            }
        }
    }

    val colors = AppTheme.colors
    // Corner radius from the app config, used as a raw dp number.
    val rawHeroRadius = LocalAppConfig.current.styles().dimen("hero_radius")

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f)
            .clip(RoundedCornerShape(rawHeroRadius.dp))
            .background(colors.placeholder())
            .testTag("discover-carousel"),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(items) {
                    // Tracks whether a finger is down so auto-advance pauses.
                    awaitEachGesture {
                        // requireUnconsumed=false lets the press register even when the pager has
                        // consumed the down event for its own dragging.
                        awaitFirstDown(requireUnconsumed = false)
                        setPressing(pointerPressed, true)
                        try {
                            // Loops until every pointer is up, so a multi-finger touch counts as
                            // pressed while any finger remains down.
                            while (true) {
                                val anyPressed = awaitPointerEvent()
                                    .changes
                                    .any { change -> change.pressed }
                                if (!anyPressed) break
                            }
                        } finally {
                            // finally clears the flag even when the gesture coroutine is
                            // cancelled, for example when items changes and pointerInput restarts,
                            // so auto-advance is not left paused.
                            setPressing(pointerPressed, false)
                        }
                    }
                },
        ) { page ->
            val banner = items[page]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (banner.linkType != "NONE") {
                            // Only banners whose linkType is not "NONE" get a click handler; the
                            // others ignore taps.
                            Modifier.pressClickable(onClick = { onOpen(banner) })
                        } else {
                            Modifier
                        },
                    )
                    .testTag("discover-slide-${banner.id}"),
                contentAlignment = Alignment.TopStart,
            ) {
                // The URL is resolved through AppInfo before loading. While loading, the slide
                // shows the placeholder color; on failure, it shows the banner title centered on
                // that color.
                SubcomposeAsyncImage(
                    model = AppInfo.resolveUrl(banner.imageUrl),
                    contentDescription = banner.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    loading = {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colors.placeholder()),
                        )
                    },
                    error = {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colors.placeholder()),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppText(
                                text = banner.title,
                                modifier = Modifier.padding(16.dp),
                                color = colors.onPlaceholder(),
                                style = AppTheme.typography.title(),
                            )
                        }
                    },
                )
            }
        }

        // Indicators appear only with two or more banners, the same threshold auto-advance uses.
        if (items.size > 1) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .height(48.dp)
                    .testTag("discover-carousel-indicators"),
            ) {
                // Backdrop pill behind the dots; the 15dp vertical padding leaves an 18dp bar
                // inside the 48dp touch band.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .padding(vertical = 15.dp)
                        .background(
                            colors.surface().copy(alpha = 0.92f),
                            CircleShape,
                        ),
                )
                // The row scrolls horizontally when the dots are wider than the carousel; its
                // scroll state is the one the first effect moves.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .horizontalScroll(indicatorRowScrollState),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    for (index in 0 until items.size) {
                        // Each slot is 22dp by 48dp, a touch target larger than the visible dot.
                        // The 22dp must match indicatorSlotWidthPx for the scroll offset to line
                        // up with the selected dot.
                        Box(
                            modifier = Modifier
                                .size(22.dp, 48.dp)
                                .pressClickable(
                                    onClick = {
                                        coroutineScope.launch {
                                            // Launched in the remembered composition scope because
                                            // click callbacks cannot suspend.
                                            pagerState.animateScrollToPage(index)
                                        }
                                    },
                                )
                                .semantics {
                                    // One-based label and selected state exposed for
                                    // accessibility.
                                    contentDescription = "第${index + 1}张轮播图"
                                    selected = pagerState.currentPage == index
                                }
                                .testTag("discover-carousel-dot-$index"),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The selected dot stretches to 16dp in the accent color; the others
                            // stay 6dp in faded onSurface.
                            Box(
                                modifier = Modifier
                                    .size(
                                        width = if (pagerState.currentPage == index) 16.dp else 6.dp,
                                        height = 6.dp,
                                    )
                                    .background(
                                        color = if (pagerState.currentPage == index) {
                                            colors.accent()
                                        } else {
                                            colors.onSurface().copy(alpha = 0.30f)
                                        },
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

/**
 * Shows the wallet balance as a tappable pill that opens the wallet; without a balance it shows a
 * dash and an unavailable label instead.
 */
@Composable
fun DiscoverCoinBalance(
    state: DiscoverState,
    onOpenWallet: () -> Unit,
) {
    // The short form is drawn on screen, and the full form goes into the accessibility label.
    val amount = if (state.hasBalance()) formatAmount(state.wallet().balance()) else "—"
    val amountFull = if (state.hasBalance()) formatAmountFull(state.wallet().balance()) else "暂不可用"
    val colors = AppTheme.colors
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val coinText = "$amount${AppInfo.coinName()}"
    val baseCoinTextStyle = numberStyle(AppTheme.typography.display())
    val coinTextStyle = baseCoinTextStyle.copy(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.sp,
        lineHeight = 30.sp,
    )
    // Width left for the pill is the screen width minus both screen paddings and a further 76dp;
    // at 360dp wide with 16dp padding that is 252dp.
    val balanceMaxWidth = LocalConfiguration.current.screenWidthDp.dp -
        AppTheme.dimens.screenPadding() * 2 -
        76.dp
    // Floors at 48dp so the touch target stays usable on narrow screens where the subtraction gets
    // small or negative.
    val balanceInteractiveWidth = balanceMaxWidth.coerceAtLeast(48.dp)

    BoxWithConstraints(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp, max = balanceInteractiveWidth)
            .labeledClickable("可用${AppInfo.coinName()} $amountFull", onOpenWallet)
            .testTag("discover-header-balance"),
        contentAlignment = Alignment.Center,
    ) {
        // Measures at the full 22sp without wrapping to get the unscaled text width.
        val textLayoutResult = textMeasurer.measure(coinText, coinTextStyle, softWrap = false)
        val balanceContentWidth = textLayoutResult.size.width
        // Removes the row's 12dp horizontal padding on each side.
        val innerWidth = maxWidth - 24.dp
        val innerWidthPx = with(density) { innerWidth.toPx() }
        // Matches the unscaled 22dp icon plus the 6dp gap, added to the text width before
        // dividing.
        val paddingPx = with(density) { 28.dp.toPx() }
        // Shrinks the balance row so the full amount fits the available width.
        val balanceScale = (innerWidthPx / (balanceContentWidth + paddingPx)).coerceIn(0.1f, 1f)

        // The scale is applied to spacing, icon and font alike. With a 352px inner width, 56px
        // padding and 400px of text (2x density) it is 352/456 ≈ 0.77, so the font drops to about
        // 17sp; it is held between 0.1 and 1.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .background(
                    colors.accent().copy(alpha = 0.08f).compositeOver(colors.surface()),
                    CircleShape,
                )
                .border(
                    1.dp,
                    colors.accent().copy(alpha = 0.15f).compositeOver(colors.surface()),
                    CircleShape,
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp * balanceScale),
        ) {
            // Decorative coin icon, so it has no content description.
            AppIcon(
                AppIcons.coin(),
                null,
                Modifier
                    .size(22.dp * balanceScale)
                    .testTag("discover-header-coin"),
            )
            // Wrapping is off and the text is limited to one line, so the number never breaks;
            // overflow is handled by the scale rather than by extra lines.
            Text(
                text = coinText,
                modifier = Modifier.testTag("discover-header-value"),
                color = colors.accent(),
                softWrap = false,
                maxLines = 1,
                style = coinTextStyle.copy(
                    fontSize = 22.sp * balanceScale,
                    lineHeight = 30.sp * balanceScale,
                ),
            )
        }
    }
}
