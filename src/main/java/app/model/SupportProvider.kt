/*
 * Groups support contacts under one provider, built either from a server JSON object or from the
 * platform settings. fromPlatform turns each non-blank platform field into a contact and then
 * appends the configured extras, and the two contact lists split the result by isQqGroup.
 */
package app.model

import org.json.JSONObject

data class SupportProvider(val source: String, val name: String, val contacts: List<SupportContact>) {
    /**
     * Any other source, including the empty string fromJson gives for a missing source and the
     * official source set by fromPlatform, gets the official label.
     */
    val roleLabel: String get() = when (source) {
        "team" -> "团队"
        "agent" -> "代理"
        "referrer" -> "推荐人"
        else -> "官方"
    }

    /**
     * Together with unavailableContacts this splits contacts by the same isQqGroup test, so each
     * contact lands in exactly one of the two lists.
     */
    val availableContacts: List<SupportContact> get() = contacts.filter { it.isQqGroup }

    val unavailableContacts: List<SupportContact> get() = contacts.filterNot { it.isQqGroup }

    companion object {
        /**
         * Missing source or name become empty strings rather than errors, unlike the voucher and
         * banner parsers.
         */
        fun fromJson(json: JSONObject) = SupportProvider(
            source = JsonFields.optStringLoose(json, "source").orEmpty(),
            name = JsonFields.optStringLoose(json, "name").orEmpty(),
            contacts = JsonFields.optJSONObjectList(json, "contacts").map { SupportContact.parse(it) },
        )

        fun fromPlatform(platform: PlatformInfo): SupportProvider {
            // Built-in contacts from the platform settings come first, then the configured extra contacts
            val contacts = buildList<SupportContact> {
                if (platform.supportWecomUrl.isNotBlank()) {
                    add(
                        SupportContact(
                            kind = "wecom",
                            label = "企业微信在线客服",
                            url = platform.supportWecomUrl,
                        )
                    )
                }
                // A WeChat entry needs only one of the id or the QR image, and the other is passed
                // on as given, possibly blank.
                if (platform.supportWechat.isNotBlank() || platform.supportWechatQrUrl.isNotBlank()) {
                    add(
                        SupportContact(
                            kind = "wechat",
                            label = "微信客服",
                            value = platform.supportWechat,
                            qrUrl = platform.supportWechatQrUrl,
                        )
                    )
                }
                if (platform.supportPhone.isNotBlank()) {
                    add(
                        SupportContact(
                            kind = "phone",
                            label = "客服电话",
                            value = platform.supportPhone,
                        )
                    )
                }
                if (platform.supportQqGroupNumber.isNotBlank() || platform.supportQqGroupUrl.isNotBlank()) {
                    add(
                        SupportContact(
                            kind = "qq_group",
                            label = "交流群",
                            value = platform.supportQqGroupNumber,
                            url = platform.supportQqGroupUrl,
                        )
                    )
                }
                // Configured contacts go last as given, so a platform with only a phone set and
                // one configured contact yields the phone entry, then that contact.
                addAll(platform.supportContacts)
            }
            return SupportProvider(
                source = "official",
                name = "官方服务",
                contacts = contacts,
            )
        }
    }
}
