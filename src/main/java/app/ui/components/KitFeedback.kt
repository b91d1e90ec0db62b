/*
 * Kit pieces the feedback conversation names: the loading skeleton of a conversation (the
 * loading block under that name).
 */
package app.ui.components

import androidx.compose.runtime.Composable

enum class SkeletonVariant { Conversation }

@Composable
fun LoadingSkeleton(variant: SkeletonVariant) = AppLoadingBlock()
