package com.torsabex.emonote.feature.common

/** Texts of the privacy consent gate's decline confirmation. */
object LegalAnnouncement {
    const val CTA_STILL_DISAGREE = "仍不同意"
    const val CTA_BACK_TO_AGREE = "返回同意"
    const val CTA_QUIT_TITLE = "温馨提示"
    const val CTA_QUIT_BODY = "我们需要您同意《用户协议》和《隐私政策》后才能继续为您提供服务。若您仍不同意，将退出应用。"
}
