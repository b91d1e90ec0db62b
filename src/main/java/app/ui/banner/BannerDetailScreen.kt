/*
 * Renders one banner's detail page from a view model scoped to the banner id. The banner body is
 * parsed into blocks, and each block kind becomes styled text or an async image. The view model's
 * loading and errorMessage state decide what appears below the top bar: a reading placeholder, an
 * error with retry, or the title followed by the blocks.
 */
package app.ui.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.article.ArticleBlock
import app.article.parseArticleBody
import app.config.CurrencyUnit
import app.ui.LocalAppTheme
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.IconSet
import app.ui.components.ScrollColumn
import app.ui.components.contentWidth
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import coil.compose.SubcomposeAsyncImage

@Composable
fun BannerDetailRoute(
    id: String,
    onBack: () -> Unit,
) {
    val container = LocalAppTheme.current
    // Passing id as the key gives each banner its own view model instance in the store. The custom
    // factory is needed because the view model takes constructor arguments.
    val viewModel: BannerDetailViewModel =
        viewModel(
            key = id,
            factory =
                object : ViewModelProvider.Factory {
                    override fun <T : ViewModel> create(
                        modelClass: Class<T>,
                        extras: CreationExtras,
                    ): T {
                        // The factory ignores modelClass and always returns a
                        // BannerDetailViewModel, so the unchecked cast relies on callers asking
                        // for that type.
                        return BannerDetailViewModel(container, id) as T
                    }
                },
        )
    val colors = AppTheme.colors
    val body = viewModel.detail?.body
    // remember(body) re-parses only when the body changes. A null body, which occurs before the
    // first load finishes or after a failure, is parsed as an empty string.
    val blocks = remember(body) { parseArticleBody(body ?: "") }

    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(title = "轮播详情", onBack = onBack, modifier = Modifier.testTag("banner-detail-screen.banner-detail-screen.header"))
        // Loading is checked first, so a retry shows the placeholder immediately. The content
        // branch is reached only when loading has ended with no error.
        when {
            viewModel.loading -> {
                EmptyState(icon = IconSet.Reading)
            }
            viewModel.errorMessage != null -> {
                // Retry calls load, which sets loading and clears the error, so the screen
                // switches back to the placeholder.
                ErrorState(message = viewModel.errorMessage.orEmpty(), onRetry = viewModel::load)
            }
            else -> {
                ScrollColumn(modifier = Modifier.contentWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalPadding = SizeTokens.screenPadding) {
                    AppText(text = viewModel.detail?.title.orEmpty(), style = AppTheme.type.title, color = colors.textPrimary)
                    // Headings, quotes and paragraphs differ only in style and colour. Quotes use
                    // the secondary text colour to stand apart from the body text.
                    blocks.forEach { block ->
                        when (block) {
                            is ArticleBlock.Heading -> {
                                AppText(text = block.text, style = AppTheme.type.heading, color = colors.textPrimary)
                            }
                            is ArticleBlock.Quote -> {
                                AppText(text = block.text, style = AppTheme.type.body, color = colors.textSecondary)
                            }
                            is ArticleBlock.Paragraph -> {
                                AppText(text = block.text, style = AppTheme.type.body, color = colors.textPrimary)
                            }
                            is ArticleBlock.ListItem -> {
                                AppText(text = "· " + block.text, style = AppTheme.type.body, color = colors.textPrimary)
                            }
                            is ArticleBlock.Code -> {
                                AppText(text = block.text, style = AppTheme.type.body, color = colors.textPrimary)
                            }
                            is ArticleBlock.Html -> {
                                // Html blocks are converted with AnnotatedString.fromHtml, so
                                // their markup is shown as styled text rather than raw tags.
                                AppText(text = AnnotatedString.fromHtml(block.html), style = AppTheme.type.body, color = colors.textPrimary)
                            }
                            is ArticleBlock.Image -> {
                                // The block URL passes through CurrencyUnit.resolveUrl before
                                // loading. While the image loads, a full-width 2:1 placeholder
                                // holds its space, for example 180dp tall at 360dp wide. A failed
                                // load shows a caption instead of the image.
                                SubcomposeAsyncImage(
                                    model = CurrencyUnit.resolveUrl(block.url),
                                    contentDescription = block.alt,
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.FillWidth,
                                    loading = {
                                        Spacer(
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .aspectRatio(2f)
                                                    .background(colors.placeholder),
                                        )
                                    },
                                    error = {
                                        AppText("图片暂不可用", color = colors.textSecondary, style = AppTheme.type.caption)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
