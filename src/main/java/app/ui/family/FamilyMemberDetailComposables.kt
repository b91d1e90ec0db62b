/*
 * Holds composable lambdas for the fixed rows of a family member's contribution list: a section
 * title, two notice bars and an empty-state placeholder. Each is a single instance held by the
 * object, so every caller passes the same lambda on every recomposition.
 */
package app.ui.family

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppText
import app.ui.components.EmptyState2
import app.ui.components.NoticeBar
import app.ui.components.TextColorRole

object FamilyMemberDetailComposables {
    val contributionTitleLambda: @Composable LazyItemScope.() -> Unit = {
        AppText("贡献记录")
    }

    val onlySelfNoteLambda: @Composable LazyItemScope.() -> Unit = {
        NoticeBar("仅本人和家主可查看逐笔贡献记录。")
    }

    /**
     * Drawn with the Warn color role, unlike the neutral note above.
     */
    val partialHistoryLambda: @Composable LazyItemScope.() -> Unit = {
        NoticeBar("部分历史贡献明细暂不可用，累计贡献不受影响。", color = TextColorRole.Warn)
    }

    val emptyPlaceholderLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState2(
            title = "暂无贡献记录",
            message = "本次加入家庭后计入家庭的贡献会显示在这里。",
        )
    }
}
