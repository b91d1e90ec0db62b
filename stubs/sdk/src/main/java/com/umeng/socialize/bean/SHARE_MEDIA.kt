/*
 * Stand-in for the Umeng share SDK (see com.umeng.socialize.UMShareAPI): the share platforms. Only
 * WeChat has a handler in the stand-in.
 */
package com.umeng.socialize.bean

@Suppress("ClassName")
enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
}
