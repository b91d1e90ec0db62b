/*
 * Stand-in for the Umeng share SDK (see com.umeng.socialize.UMShareAPI): the base of a platform's
 * handler, as UMShareAPI.getHandler returns it.
 */
package com.umeng.socialize.handler

import com.umeng.socialize.bean.SHARE_MEDIA

abstract class UMSSOHandler(val platform: SHARE_MEDIA)
