/*
 * Renders pieces of the shop screens: a product detail body built from an ordered list of text and
 * image blocks, and a selectable address row. ShopDetailBody walks the blocks in order. It renders
 * text blocks itself and passes image blocks to ShopDetailImage, which resolves the URL and shows
 * a muted placeholder when there is nothing to show. ShopAddressOption holds no state: the caller
 * owns the selection and reacts to onClick. Colors come from AppTheme, and sizes come from
 * SizeTokens or the app config.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.media.ImageUrlResolver
import app.model.Address
import app.ui.components.AppColorRole
import app.ui.components.AppIcons
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.AppText2
import app.ui.components.ConfiguredIcon
import app.ui.components.appClickable
import app.ui.config.LocalAppConfig
import app.ui.image.AppImage
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun ShopDetailBody(blocks: List<BlockKind>) {
    val colors = AppTheme.colors
    // The gap between blocks comes from the "detail_image_gap" key of the "shop_product" config
    // section, read as dp, so a value of 8 puts 8.dp between every pair of blocks, text or image
    // alike.
    val config = LocalAppConfig.current.section("shop_product")
    Column(verticalArrangement = Arrangement.spacedBy(config.dimension("detail_image_gap").dp), horizontalAlignment = Alignment.Start) {
        // Blocks render in list order, and an empty list yields an empty Column.
        blocks.forEach { block ->
            when (block) {
                is BlockKind.Text -> AppText2(
                    // HTML blocks show their links underlined in the brand color.
                    text = if (block.isHtml) {
                        // Only blocks flagged isHtml are parsed; other text is wrapped as is, so
                        // any markup in it appears literally.
                        AnnotatedString.fromHtml(
                            block.text,
                            linkStyles = TextLinkStyles(
                                style = SpanStyle(color = colors.brand, textDecoration = TextDecoration.Underline),
                            ),
                        )
                    } else {
                        AnnotatedString(block.text)
                    },
                    color = colors.textBody,
                    style = AppTheme.textStyles.body,
                )
                is BlockKind.Image -> ShopDetailImage(block.url)
            }
        }
    }
}

@Composable
fun ShopDetailImage(url: String) {
    val colors = AppTheme.colors
    // A null result means the URL could not be resolved, so no load is attempted and the
    // placeholder is shown directly.
    val image = ImageUrlResolver.resolve(url)
    val shape = RoundedCornerShape(SizeTokens.listItemGap)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceMuted)
    ) {
        // The Box's muted background and clipped corners frame both the placeholder and the loaded
        // image.
        if (image == null) {
            ShopDetailImageFallback()
        } else {
            // The loading and error slots reuse the same placeholder, so an unresolved,
            // still-loading or failed image all look alike; FillWidth scales the image to the full
            // width.
            AppImage(
                url = image,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                loading = { ShopDetailImageFallback() },
                error = { ShopDetailImageFallback() },
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}

@Composable
fun ShopAddressOption(address: Address, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The selected flag drives the container color, the 1dp border color and the radio icon with
    // its tint together, so all three always agree.
    val background = if (selected) colors.brandContainer else colors.surface
    val border = if (selected) colors.brand else colors.border
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appClickable(onClick = onClick)
            .clip(RoundedCornerShape(SizeTokens.listItemGap))
            .background(background)
            .border(1.dp, border, RoundedCornerShape(SizeTokens.listItemGap))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ConfiguredIcon(
            if (selected) AppIcons.radioChecked else AppIcons.radioUnchecked,
            null,
            Modifier.size(18.dp),
            if (selected) colors.brand else colors.textSecondary,
        )
        Spacer(modifier = Modifier.width(SizeTokens.iconTextGap))
        // weight(1f) gives the text column all remaining width, which keeps the default tag at the
        // trailing edge; the address shows at most two lines and then ends in an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.bodyGap),
        ) {
            // The name and phone are joined by two spaces on one line.
            AppText("${address.name}  ${address.phone}", color = colors.textPrimary, style = AppTheme.textStyles.body)
            AppText(
                address.fullAddress,
                color = colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppTheme.textStyles.caption,
            )
        }
        // The tag and its leading spacer appear only for the default address, so other rows end
        // right after the text column.
        if (address.isDefault) {
            Spacer(modifier = Modifier.width(SizeTokens.iconTextGap))
            AppTag(
                text = "默认",
                role = AppColorRole.Brand,
                testTag = "shop-screens.shop-address-option.tag",
            )
        }
    }
}
