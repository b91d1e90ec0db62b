/*
 * The article page: the header with back (the exit flow), then the article — its title, meta,
 * body blocks scaled by the reader scale, the like button, the read reward with its countdown
 * (claimed by itself once the stay is over), the native ad, the related articles and the next
 * one. A missing article shows the not-found state, a failed load the error with retry; the
 * state's one-off message is shown once and then consumed.
 */
package app.article

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import ads.core.BannerContainer
import app.model.BrandStyle
import app.model.ReadingEntry
import app.ui.LocalBrandStyle
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.NativeAdArea
import app.ui.components.ScrollColumn
import app.ui.components.SectionHeader
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * The screen holds no state of its own apart from ReadRewardBar's countdown. Every user action
 * leaves through one of the callbacks, and the like button's haptic only fires when
 * favoriteHapticEnabled is true.
 */
@Composable
internal fun ArticleScreenBody(
    uiState: ArticleState,
    onStartNow: () -> Unit,
    onReload: () -> Unit,
    onCheckAds: () -> Unit,
    detachAdHost: (ViewGroup) -> Unit,
    onToggleFavorite: () -> Unit,
    onDismissError: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onPresenterPause: () -> Unit,
    onAttachAdHost: (ViewGroup) -> Unit,
    onFinishAd: (BannerContainer) -> Unit,
    favoriteHapticEnabled: Boolean,
) {
    // System back runs the same onStartNow as the nav bar's back arrow, so both ways of leaving go
    // through one exit flow.
    BackHandler(onBack = onStartNow)
    val notify = LocalAppMessage.current
    // Keyed on the message, so each new non-null message is shown once. onDismissError then clears
    // it, which stops a recomposition from showing it again. A null message does nothing.
    LaunchedEffect(uiState.message) {
        val message = uiState.message ?: return@LaunchedEffect
        notify.show(message)
        onDismissError()
    }
    // With no brand style provided, BrandStyle.DEFAULT is used. Its "article" page supplies the
    // related-section gap and title below.
    val page = (LocalBrandStyle.current ?: BrandStyle.DEFAULT).getPage("article")
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "文章详情", onBack = onStartNow)
        val detail = uiState.detail
        // The branch order matters. A reload while the old detail is still present keeps the
        // article on screen instead of the spinner. notFound wins over the error. No detail, not
        // loading and not notFound shows ErrorState, with an empty text when error is null.
        when {
            detail == null && uiState.loading -> AppLoadingBlock()
            uiState.notFound -> EmptyState(title = "文章不存在或已下架", icon = AppIcons.Reading)
            detail == null -> ErrorState(uiState.error.orEmpty(), onRetry = onReload)
            else -> ScrollColumn(
                modifier = Modifier.weight(1f).testTag("article_body"),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                horizontalPadding = SizeTokens.screenPadding,
            ) {
                // The reader scale enlarges the title and the body blocks through scaled. The meta
                // line keeps the plain caption size.
                val scale = uiState.readerScale
                AppText(detail.entry.title, color = AppTheme.colors.textTitle, style = AppTheme.typography.articleTitle.scaled(scale))
                // listOfNotNull drops a missing category or publish time. take(10) keeps at most
                // the first ten characters, so a longer timestamp is cut to that prefix and a
                // shorter one is kept whole.
                val meta = listOfNotNull(detail.entry.categoryName, detail.entry.publishedAt?.take(10), "阅读 ${detail.entry.viewCount}")
                AppText(meta.joinToString(" · "), color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
                // The body is parsed again on each recomposition of this column. Every block is
                // drawn by ArticleBlockView with the same scale.
                parseArticleBody(detail.body).forEach { block -> ArticleBlockView(block, scale) }
                ReadRewardBar(uiState, onCheckAds)
                val haptics = LocalHapticFeedback.current
                // The label shows the like count with "已赞" or "点赞" depending on detail.liked, and
                // the style and selection follow it too. The spinner shows while uiState.liking is
                // set.
                AppButton(
                    text = if (detail.liked) "已赞 ${detail.entry.likeCount}" else "点赞 ${detail.entry.likeCount}",
                    onClick = {
                        if (favoriteHapticEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onToggleFavorite()
                    },
                    style = if (detail.liked) ButtonStyle.Primary else ButtonStyle.Outline,
                    loading = uiState.liking,
                    selected = detail.liked,
                    testTag = "article_like",
                )
                // The ad area reports its host view through onAttachAdHost when ready and through
                // detachAdHost when released. A dismissal calls onPresenterPause and a failure
                // calls onFinishAd.
                NativeAdArea(
                    area = uiState.nativeAd,
                    onReady = onAttachAdHost,
                    onDismiss = onPresenterPause,
                    onRelease = detachAdHost,
                    onFailure = onFinishAd,
                )
                if (uiState.related.isNotEmpty()) {
                    // The gap before the related list comes from the page's "section_gap"
                    // dimension, 16 dp when the page does not set it.
                    Spacer(Modifier.height(page.dimension("section_gap", 16f).dp))
                    // A blank or missing "related_title" falls back to "相关推荐".
                    SectionHeader(page.readStringOrEmpty("related_title").ifBlank { "相关推荐" })
                    uiState.related.forEach { entry -> ArticleLink(entry, null, onOpenArticle) }
                }
                // The next article reuses the related-link card with the "下一篇" label above its
                // title.
                uiState.nextArticle?.let { ArticleLink(it, "下一篇", onOpenArticle) }
                Spacer(Modifier.height(SizeTokens.spaceL))
            }
        }
    }
}

/** The reward line: the countdown while the stay lasts, then the claim; nothing when the reward is off. */
@Composable
private fun ReadRewardBar(uiState: ArticleState, onCheckAds: () -> Unit) {
    val reward = uiState.readReward
    if (!reward.enabled) return
    // Keyed on the reward value, so a new reward from the state restarts the count from its
    // remainSec. Otherwise the count survives recomposition.
    var remain by remember(reward) { mutableIntStateOf(reward.remainSec) }
    // The effect restarts whenever the reward changes and only counts when the reward can be
    // claimed. It ticks once a second and then claims by itself. For example, remainSec 3 waits
    // three seconds before calling onCheckAds, and remainSec 0 claims at once.
    LaunchedEffect(reward) {
        if (!reward.canClaim) return@LaunchedEffect
        while (remain > 0) {
            delay(1000)
            remain--
        }
        onCheckAds()
    }
    // Claimed wins over a running claim, which wins over the countdown. Only when none apply is
    // the finished prompt shown.
    val text = when {
        reward.claimed -> "本篇阅读奖励已领取"
        uiState.readClaiming -> "阅读奖励领取中…"
        remain > 0 -> "再读 $remain 秒可领取阅读奖励"
        else -> "阅读完成，领取阅读奖励"
    }
    // The card is only tappable once the reward can be claimed, the countdown has reached zero and
    // no claim is running. Otherwise onClick is null.
    AppCard(testTag = "article_read_reward", onClick = if (reward.canClaim && remain <= 0 && !uiState.readClaiming) onCheckAds else null) {
        AppText(text, color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
    }
}

@Composable
private fun ArticleLink(entry: ReadingEntry, label: String?, onOpenArticle: (String) -> Unit) {
    // Tapping opens the linked article by its id. The test tag carries the id so each link can be
    // found.
    AppCard(onClick = { onOpenArticle(entry.id) }, testTag = "article_link_${entry.id}") {
        if (label != null) AppText(label, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
        AppText(entry.title, color = AppTheme.colors.textTitle, style = AppTheme.typography.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The summary line only appears when displaySummary is non-null and is cut to one line.
        entry.displaySummary?.let {
            AppText(it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun ArticleBlockView(block: ArticleBlock, scale: Float) {
    val colors = AppTheme.colors
    // The scaled body style is computed once and shared by paragraphs, list items, quotes and
    // stripped html.
    val body = AppTheme.typography.readBody.scaled(scale)
    when (block) {
        is ArticleBlock.Heading -> AppText(block.text, color = colors.textTitle, style = AppTheme.typography.sectionTitle.scaled(scale))
        is ArticleBlock.Paragraph -> AppText(block.text, color = colors.textPrimary, style = body)
        is ArticleBlock.ListItem -> AppText("• " + block.text, color = colors.textPrimary, style = body)
        is ArticleBlock.Quote -> AppText(block.text, modifier = Modifier.padding(start = SizeTokens.spaceS), color = colors.textSecondary, style = body)
        is ArticleBlock.Code -> AppText(block.text, color = colors.textPrimary, style = AppTheme.typography.caption.scaled(scale))
        is ArticleBlock.Html -> AppText(block.html.replace(Regex("<[^>]+>"), ""), color = colors.textPrimary, style = body)
        is ArticleBlock.Image -> AsyncImage(
            model = block.url,
            contentDescription = block.alt,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop,
        )
    }
}

/** The text style with its font size and line height multiplied by the reader scale. */
private fun TextStyle.scaled(scale: Float): TextStyle =
    copy(
        fontSize = if (fontSize.isSpecified) fontSize * scale else fontSize,
        lineHeight = if (lineHeight.isSpecified) lineHeight * scale else lineHeight,
    )
