package app.model

/** 角色代码转中文标签，未知角色一律显示为"会员"。 */
fun roleLabel(value: String): String = when (value) {
    "LEADER" -> "团长"
    "AGENT" -> "代理"
    "GUEST" -> "游客"
    else -> "会员"
}
