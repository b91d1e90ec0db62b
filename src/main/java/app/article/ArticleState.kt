package app.article

import app.model.ReadReward
import app.model.ReadingDetail
import app.model.ReadingEntry
import app.model.SlotState

/** 阅读页状态. */
data class ArticleState(
    val loading: Boolean = true,
    val detail: ReadingDetail? = null,
    val error: String? = null,
    val notFound: Boolean = false,
    val nativeAd: SlotState = SlotState.None,
    /** 完读奖励. */
    val readReward: ReadReward = ReadReward.empty,
    val readClaiming: Boolean = false,
    val leaving: Boolean = false,
    /** 相关推荐. */
    val related: List<ReadingEntry> = emptyList(),
    val relatedLoading: Boolean = false,
    /** 下一篇. */
    val nextArticle: ReadingEntry? = null,
    val liking: Boolean = false,
    val message: String? = null,
    /** 阅读缩放比例. */
    val readerScale: Float = 1f,
)
