/*
 * Stand-in for the Aliyun phone number auth SDK (see PhoneNumberAuthHelper): the login page's look.
 * The Builder keeps each value the app sets (only the setters the app calls); the stand-in page
 * draws nothing, so the values are there for tests to read.
 */
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

class AuthUIConfig private constructor(builder: Builder) {
    val navText: String? = builder.navText
    val navColor: Int? = builder.navColor
    val navTextColor: Int? = builder.navTextColor
    val pageBackgroundDrawable: Drawable? = builder.pageBackgroundDrawable
    val numberColor: Int? = builder.numberColor
    val sloganTextColor: Int? = builder.sloganTextColor
    val logoImgDrawable: Drawable? = builder.logoImgDrawable
    val logBtnBackgroundDrawable: Drawable? = builder.logBtnBackgroundDrawable
    val logBtnTextColor: Int? = builder.logBtnTextColor
    val appPrivacyBaseColor: Int? = builder.appPrivacyBaseColor
    val appPrivacyColor: Int? = builder.appPrivacyColor
    val logBtnText: String? = builder.logBtnText
    val switchAccHidden: Boolean = builder.switchAccHidden
    val checkboxHidden: Boolean = builder.checkboxHidden
    val privacyState: Boolean = builder.privacyState
    /** Name and url of the first and second agreement links. */
    val appPrivacyOne: Pair<String, String>? = builder.appPrivacyOne
    val appPrivacyTwo: Pair<String, String>? = builder.appPrivacyTwo

    class Builder {
        internal var navText: String? = null
        internal var navColor: Int? = null
        internal var navTextColor: Int? = null
        internal var pageBackgroundDrawable: Drawable? = null
        internal var numberColor: Int? = null
        internal var sloganTextColor: Int? = null
        internal var logoImgDrawable: Drawable? = null
        internal var logBtnBackgroundDrawable: Drawable? = null
        internal var logBtnTextColor: Int? = null
        internal var appPrivacyBaseColor: Int? = null
        internal var appPrivacyColor: Int? = null
        internal var logBtnText: String? = null
        internal var switchAccHidden: Boolean = false
        internal var checkboxHidden: Boolean = false
        internal var privacyState: Boolean = false
        internal var appPrivacyOne: Pair<String, String>? = null
        internal var appPrivacyTwo: Pair<String, String>? = null

        fun setNavText(text: String?) = apply { navText = text }
        fun setNavColor(color: Int) = apply { navColor = color }
        fun setNavTextColor(color: Int) = apply { navTextColor = color }
        fun setPageBackgroundDrawable(drawable: Drawable?) = apply { pageBackgroundDrawable = drawable }
        fun setNumberColor(color: Int) = apply { numberColor = color }
        fun setSloganTextColor(color: Int) = apply { sloganTextColor = color }
        fun setLogoImgDrawable(drawable: Drawable?) = apply { logoImgDrawable = drawable }
        fun setLogBtnBackgroundDrawable(drawable: Drawable?) = apply { logBtnBackgroundDrawable = drawable }
        fun setLogBtnTextColor(color: Int) = apply { logBtnTextColor = color }

        /** The agreement text's base colour and its links' colour. */
        fun setAppPrivacyColor(baseColor: Int, color: Int) = apply {
            appPrivacyBaseColor = baseColor
            appPrivacyColor = color
        }

        fun setLogBtnText(text: String?) = apply { logBtnText = text }
        fun setSwitchAccHidden(hidden: Boolean) = apply { switchAccHidden = hidden }
        fun setCheckboxHidden(hidden: Boolean) = apply { checkboxHidden = hidden }
        fun setPrivacyState(checked: Boolean) = apply { privacyState = checked }
        fun setAppPrivacyOne(name: String, url: String) = apply { appPrivacyOne = name to url }
        fun setAppPrivacyTwo(name: String, url: String) = apply { appPrivacyTwo = name to url }

        fun create(): AuthUIConfig = AuthUIConfig(this)
    }
}
