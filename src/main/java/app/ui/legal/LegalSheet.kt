/*
 * Renders the legal-consent UI: a full-screen reader for one policy document, and a startup sheet
 * listing the agreements the user still has to accept. The startup sheet keeps only those
 * documents that match a pending agreement on code, version and consent key. Each kept document
 * becomes a tappable row that hands it to onRead, and agreeing is enabled only once every pending
 * agreement has a matching document with body text. Reading, retrying, exiting and agreeing are
 * all left to the caller's callbacks, so these composables hold no state of their own beyond
 * scroll position.
 */
package app.ui.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.article.ArticleBlock
import app.article.parseArticleBody
import app.model.AgreementBrief
import app.model.LegalDocument
import app.ui.components.AppButton
import app.ui.components.AppButtonRow
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ScrollColumn
import app.ui.components.pressable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onBack: () -> Unit
) {
    // System back is routed to onBack, so it dismisses the screen the same way as the header's
    // back action.
    BackHandler { onBack() }
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.Transparent)
    ) {
        AppNavBar(
            title = document.title,
            subtitle = "版本 ${document.version}",
            onBack = onBack,
            modifier = Modifier.testTag("legal-sheet.legal-document-screen.header")
        )
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.dimens.iconLg,
                end = AppTheme.dimens.minTapTarget
            )
        ) {
            // A blank body is replaced by a placeholder notice, so the parser never receives blank
            // text.
            val body = document.body.ifBlank { "正文暂未下发，请稍后再试。" }
            for (block in parseArticleBody(body)) {
                // Each block kind contributes only its text; list, quote and code blocks lose any
                // distinct formatting and render as plain body lines.
                val text = when (block) {
                    is ArticleBlock.Heading -> block.text
                    is ArticleBlock.Paragraph -> block.text
                    is ArticleBlock.ListItem -> block.text
                    is ArticleBlock.Quote -> block.text
                    is ArticleBlock.Code -> block.text
                    is ArticleBlock.Image -> block.alt
                    is ArticleBlock.Html -> block.html
                }
                AppText(
                    text = text,
                    color = AppTheme.colors.textPrimary,
                    style = if (block is ArticleBlock.Heading) AppTheme.type.titleStyle else AppTheme.type.bodyStyle
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

@Composable
fun StartupAgreements(
    documents: List<LegalDocument>,
    pending: List<AgreementBrief>,
    onAgree: () -> Unit,
    onRead: (LegalDocument) -> Unit,
    onExit: () -> Unit,
    onRetry: () -> Unit,
    isAgreeing: Boolean
) {
    // All three fields must be equal, so a document whose version differs from the pending one is
    // not listed. For example, pending version 3 against document version 2 gives no row.
    val pendingDocs = documents.filter { doc ->
        pending.any { it.code == doc.code && it.version == doc.version && it.consentKey == doc.consentKey }
    }
    // Every pending agreement needs a matching document with a non-blank body.
    val hasRequiredContent = pending.isNotEmpty() && pending.all { brief ->
        pendingDocs.any {
            // This repeats the three-field match per pending agreement and also demands a body. An
            // empty pending list makes hasRequiredContent false, so agree stays disabled and the
            // retry notice shows.
            it.code == brief.code && it.version == brief.version && it.consentKey == brief.consentKey &&
                !it.body.isNullOrBlank()
        }
    }
    // Agree is also disabled while isAgreeing is true, so a second tap cannot fire onAgree during
    // an ongoing agree.
    val agreeEnabled = hasRequiredContent && !isAgreeing

    Column(modifier = Modifier.fillMaxWidth()) {
        // weight with fill = false lets this scrollable area shrink to leave room for the button
        // row below, without stretching it when the content is short.
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            AppText(
                text = "请阅读以下协议，了解我们如何保护你的个人信息。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodyStyle
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceXs))
            Column(modifier = Modifier.fillMaxWidth()) {
                // A pending agreement with no matching document gets no row here; it shows up only
                // through the retry notice below.
                pendingDocs.forEach { doc ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .pressable(onClick = { onRead(doc) })
                            .heightIn(min = SizeTokens.navBarHeight)
                            .padding(vertical = SizeTokens.spaceXs),
                        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppText(
                            text = doc.title,
                            color = AppTheme.colors.accent,
                            style = AppTheme.type.bodyStyle,
                            modifier = Modifier.weight(1f)
                        )
                        ConfiguredIcon(
                            imageVector = AppIcons.chevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AppTheme.colors.iconTint
                        )
                    }
                    HorizontalDivider(color = AppTheme.colors.divider)
                }
            }
            // Shown whenever any pending agreement lacks a matching document or its body, which is
            // the same condition that keeps agree disabled.
            if (!hasRequiredContent) {
                AppText(
                    text = "协议内容暂不可用，请重试后继续。",
                    color = AppTheme.colors.textMuted,
                    style = AppTheme.type.captionStyle
                )
                // Retry is disabled while an agree is in progress, so a reload cannot start
                // alongside it.
                AppButton(
                    text = "重新加载协议",
                    onClick = onRetry,
                    style = ButtonStyle.Text,
                    size = ButtonSize.Sm,
                    enabled = !isAgreeing,
                    testTag = "legal-sheet.startup-agreements.button",
                )
            }
            Spacer(modifier = Modifier.height(SizeTokens.spaceM))
            AppText(
                text = "点击「同意并继续」即表示同意以上协议。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.captionStyle
            )
        }

        Spacer(modifier = Modifier.height(SizeTokens.spaceM))
        AppButtonRow {
            AppButton(
                text = "不同意并退出",
                onClick = onExit,
                style = ButtonStyle.Ghost,
                size = ButtonSize.Lg,
                modifier = Modifier.weight(1f),
                testTag = "legal-sheet.startup-agreements.button-2",
            )
            // The agree button is the only control that checks content completeness; exit is
            // always enabled.
            AppButton(
                text = "同意并继续",
                onClick = onAgree,
                size = ButtonSize.Lg,
                modifier = Modifier.weight(1f),
                enabled = agreeEnabled,
                testTag = "legal-sheet.startup-agreements.button-3",
            )
        }
    }
}
