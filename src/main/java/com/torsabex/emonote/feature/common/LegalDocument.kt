/*
 * Fixed set of legal documents, each pairing the web page to open with the title to show for it.
 * Callers pick an entry and read both properties.
 */
package com.torsabex.emonote.feature.common

enum class LegalDocument(val url: String, val title: String) {
    /**
     * The URL has an #android fragment, so the page opens at that anchor.
     */
    SERVICE_AGREEMENT(
        "https://app-docs.example/legal/terms.html#android",
        "用户服务协议"
    ),
    AUTO_RENEWAL_AGREEMENT(
        "https://app-docs.example/legal/auto-renewal.html",
        "自动续费服务协议"
    ),
    PRIVACY_POLICY(
        "https://app-docs.example/legal/privacy.html#android",
        "隐私政策"
    ),
    THIRD_PARTY_INFORMATION_LIST(
        "https://app-docs.example/legal/privacy.html#android",
        "第三方信息清单"
    ),
    INFRINGEMENT_GUIDE(
        "https://app-docs.example/legal/infringement.html",
        "侵权投诉指引"
    ),
    IDENTITY_VERIFICATION_AGREEMENT(
        "https://app-docs.example/legal/identity-verification.html",
        "实名认证服务协议"
    )
}
