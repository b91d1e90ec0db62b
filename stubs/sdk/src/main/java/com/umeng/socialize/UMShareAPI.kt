/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): one API object per process that hands
 * out the platform handlers. Only SHARE_MEDIA.WEIXIN has one (handler.UMWXHandler, which records
 * the share reply WeChat sends back); other platforms have none.
 */
package com.umeng.socialize

import android.content.Context
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.handler.UMSSOHandler
import com.umeng.socialize.handler.UMWXHandler

class UMShareAPI private constructor() {
    private val wxHandler = UMWXHandler()

    /** The platform's handler, or null for a platform the stand-in lacks. */
    fun getHandler(platform: SHARE_MEDIA?): UMSSOHandler? = when (platform) {
        SHARE_MEDIA.WEIXIN -> wxHandler
        else -> null
    }

    companion object {
        private var instance: UMShareAPI? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context?): UMShareAPI = instance ?: UMShareAPI().also { instance = it }
    }
}
