/*
 * The activity the WeChat open SDK calls back with its replies: it looks for <package>.wxapi.
 * WXEntryActivity. app.wechat.WXEntryActivity hands each reply on to the share handler or to the
 * WeChat auth flow.
 */
package com.ad.app.wxapi

class WXEntryActivity : app.wechat.WXEntryActivity()
