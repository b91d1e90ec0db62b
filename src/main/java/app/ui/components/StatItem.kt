package app.ui.components

/** 统计格单项：数值在上，标签在下。 */
data class StatItem(val value: String, val label: String)
