/*
 * Renders house-ad cards and, for a native ad area, chooses between showing nothing, a house-ad
 * fallback or a hosted native ad. HouseAdCard and HouseAdStrip both get their item through
 * rememberItem, which reads the navigation filter from LocalAppState and caches one item per
 * filter and slot. When that item is null, they emit no UI. NativeAdArea branches on the AssetItem
 * state, and clicks on a house ad hand the shown item back to the caller.
 */
package app.ui.components

import ads.reward.AdContainerView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.AssetItem
import app.model.NativeAdDefaults
import app.state.LocalAppState
import app.theme.AppDimens
import app.theme.AppTheme
import d5.c_2

/**
 * Lower bound for card height, shared by HouseAdCard's heightIn and NativeAdArea's default
 * minHeight, so the fallback and the native ad start from the same minimum.
 */
private val MinCardHeight = 96.dp

/**
 * A card-styled "house ad" slot. Renders nothing when no item is available for [slot].
 */
@Composable
fun HouseAdCard(
    onClick: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    slot: Int = 0,
) {
    val colors = AppTheme.colors
    // The early return comes before AdBox is called, so a slot with no item takes no space in the
    // layout; the theme colors are still read either way.
    val item = rememberItem(slot) ?: return
    AdBox(
        modifier = modifier
            .heightIn(min = MinCardHeight)
            .clickableLite { onClick(item) },
        contentPadding = PaddingValues(AppDimens.cardPadding),
        measurePolicy = AdLayoutMode.Flow,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection swaps both the icon tint and its background between the active and
            // inactive theme pairs, so the two change together.
            IconTile(
                icon = item.icon,
                tint = if (item.selected) colors.iconActive else colors.iconInactive,
                background = if (item.selected) colors.iconBackgroundActive else colors.iconBackgroundInactive,
                size = AppDimens.iconSize,
            )
            Spacer(Modifier.width(AppDimens.gapS))
            // Weight 1f gives the text column only the width left after the icon and spacer, so
            // long titles and subtitles end in an ellipsis instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                val typography = AppTheme.typography
                AppText(
                    text = item.title,
                    style = typography.title,
                    color = colors.titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(AppDimens.gapM))
                AppText(
                    text = item.subtitle,
                    style = typography.body,
                    color = colors.bodyColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Compact single-row house ad with an ad tag at the end.
 */
@Composable
fun HouseAdStrip(
    onClick: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    slot: Int = 0,
) {
    val colors = AppTheme.colors
    val item = rememberItem(slot) ?: return
    // Unlike the card, the strip has a fixed height of hostSpacing rather than a minimum, square
    // corners and the Content measure policy instead of Flow.
    AdBox(
        modifier = modifier
            .height(hostSpacing)
            .clickableLite { onClick(item) },
        contentPadding = PaddingValues(horizontal = AppDimens.gapS, vertical = AppDimens.gapS),
        measurePolicy = AdLayoutMode.Content,
        cornerRadius = 0.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                icon = item.icon,
                tint = if (item.selected) colors.iconActive else colors.iconInactive,
                background = if (item.selected) colors.iconBackgroundActive else colors.iconBackgroundInactive,
                size = AppDimens.iconSizeSmall,
            )
            Spacer(Modifier.width(AppDimens.gapL))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                val typography = AppTheme.typography
                AppText(item.title, typography.body.copy(fontWeight = FontWeight.SemiBold), color = colors.titleColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(item.subtitle, typography.caption, color = colors.bodyColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Because the text column has weight 1f, this gap and the ad tag stay pinned to the
            // row's end.
            Spacer(Modifier.width(AppDimens.gapXl))
            AdTag()
        }
    }
}

/**
 * The caller's modifier goes to HouseAdCard or NativeAdHost, not to the outer BoxWithConstraints,
 * which always fills the available width.
 */
@Composable
fun NativeAdArea(
    area: AssetItem,
    onReady: (AdContainerView) -> Unit,
    onOpenHouseAd: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 0.dp,
    minHeight: Dp = MinCardHeight,
    slot: Int = 0,
    onAdDismissed: () -> Unit = {},
    onAdEvent: (AdContainerView) -> Unit = {},
) {
    when (area) {
        AssetItem.None -> Unit
        // With the default height of 0.dp the spacer takes no room; if rememberItem finds no item,
        // this spacer is the only thing drawn.
        AssetItem.Loading -> {
            // Show a house ad in place of the native ad.
            Spacer(Modifier.height(height))
            HouseAdCard(onClick = onOpenHouseAd, modifier, slot)
        }

        is AssetItem.Ready -> BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Viewport change will redraw card.
            key(area.info.id, area.info.size, maxWidth) {
                // A change to the ad id, the ad size or the maxWidth from BoxWithConstraints drops
                // NativeAdHost's remembered state and composes a new host; maxHeight is the result
                // of c_2.i on the height argument and NativeAdDefaults.heightDp.
                NativeAdHost(
                    modifier = modifier,
                    onAdConfigured = onReady,
                    minHeight = minHeight,
                    maxHeight = c_2.i(height, NativeAdDefaults.heightDp.dp),
                    onAdDismissed = onAdDismissed,
                    onAdEvent = onAdEvent,
                )
            }
        }
    }
}

/**
 * House ad for the current navigation filter and [slot], or null when there is none.
 */
@Composable
fun rememberItem(slot: Int): HouseAdItem? {
    val navFilter = LocalAppState.current.navFilter
    // The item is recomputed only when navFilter or slot changes; other recompositions reuse the
    // cached value, including a cached null.
    return remember(navFilter, slot) {
        HouseAdItemSource.create(navFilter, slot)
    }
}
