package app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.CollectionUtils

/**
 * The configured card_radius number is taken directly as dp.
 */
fun CollectionUtils.cardRadius(): Dp = config().dimension("card_radius").dp
