/*
 * Classifies a quota lot into a Kind from its remark keywords, source and count, then turns that
 * Kind into arrival text and a title. Both arrivalText and title call kind, so reordering its
 * rules changes both outputs.
 */
package com.torsabex.emonote.feature.mirror

import com.torsabex.emonote.feature.diary.data.MirrorQuotaLot

/** 魔镜次数批次的种类、到账文案与标题。 */
object MirrorQuotaPresentation {
    enum class Kind {
        AGENT,
        PREMIUM_MEMBER,
        STAR_MEMBER,
        EXPLORE_MEMBER,
        REVIEW_REWARD,
        INVITE_REWARD,
        TRIAL_PACK,
        REGULAR_PACK,
        VALUE_PACK,
        NEW_CUSTOMER,
        PURCHASE,
        OTHER,
    }

    fun kind(lot: MirrorQuotaLot): Kind {
        val remark = lot.remark.orEmpty()
        // The count falls back from total to remaining to 0, and only the pack-size rules for paid
        // lots read it.
        val total = lot.totalCount ?: lot.remainingCount ?: 0
        // A lot counts as paid if its remark has a purchase-related keyword or its source equals
        // paid in any letter case.
        val paid = remark.contains("购买") ||
            remark.contains("捆绑包") ||
            remark.contains("次数包") ||
            lot.source.equals("paid", ignoreCase = true)
        // Branches are tried in order, so keyword matches beat count rules: a paid lot of 3 whose
        // remark has the star-member keyword is STAR_MEMBER, not REGULAR_PACK.
        return when {
            remark.contains("星推") -> Kind.STAR_MEMBER
            remark.contains("探索") -> Kind.EXPLORE_MEMBER
            remark.contains("代理") || remark.contains("渠道权益") -> Kind.AGENT
            remark.contains("尊享") || remark.contains("包月") ||
                remark.contains("连续") -> Kind.PREMIUM_MEMBER
            remark.contains("好评") || remark.contains("评价") -> Kind.REVIEW_REWARD
            remark.contains("邀请") || remark.contains("推广") -> Kind.INVITE_REWARD
            remark.contains("体验包") || (paid && total == 1) -> Kind.TRIAL_PACK
            remark.contains("常用包") || (paid && total == 3) -> Kind.REGULAR_PACK
            remark.contains("超值包") || (paid && total == 5) -> Kind.VALUE_PACK
            // Paid lots of 12 or 30 count as premium, while a paid-source lot of 7 with no remark
            // falls through to PURCHASE.
            paid && (total == 12 || total == 30) -> Kind.PREMIUM_MEMBER
            // This is checked after the pack sizes, so a paid lot of 1 with a new-customer keyword
            // is TRIAL_PACK.
            remark.contains("新客") || remark.contains("新人") || remark.contains("注册") ->
                Kind.NEW_CUSTOMER
            paid || remark.contains("订阅") || remark.contains("套餐") -> Kind.PURCHASE
            else -> Kind.OTHER
        }
    }

    /** 批次到账时的说明文案。 */
    fun arrivalText(lot: MirrorQuotaLot): String {
        val total = lot.totalCount ?: lot.remainingCount ?: 0
        return when (kind(lot)) {
            Kind.STAR_MEMBER -> "星推会员福利，发放${total}次魔镜次数"
            Kind.EXPLORE_MEMBER -> "探索会员福利，发放${total}次魔镜次数"
            Kind.REVIEW_REWARD -> "认真完成服务评价，获得${total}次魔镜次数"
            Kind.INVITE_REWARD -> "邀请新用户，赠送${total}次魔镜次数"
            Kind.PREMIUM_MEMBER -> "尊享会员权益，获得${total}次魔镜次数"
            Kind.AGENT -> "代理渠道权益，获得${total}次魔镜次数"
            Kind.TRIAL_PACK,
            Kind.REGULAR_PACK,
            Kind.VALUE_PACK,
            Kind.PURCHASE,
            -> "购买成功，获得${total}次魔镜次数"
            Kind.NEW_CUSTOMER -> "新客特权加赠${total}次额度已到账"
            Kind.OTHER -> "活动赠送${total}次额度已到账"
        }
    }

    fun title(lot: MirrorQuotaLot): String = when (kind(lot)) {
        Kind.STAR_MEMBER -> "星推会员权益"
        Kind.EXPLORE_MEMBER -> "探索会员权益"
        Kind.AGENT -> "代理渠道权益"
        Kind.PREMIUM_MEMBER -> "尊享会员权益"
        Kind.INVITE_REWARD -> "邀请新用户奖励"
        Kind.TRIAL_PACK -> "体验包"
        Kind.REGULAR_PACK -> "常用包"
        Kind.VALUE_PACK -> "超值包"
        // Kinds with no fixed title use the remark if it is not blank, or else a label chosen by
        // whether the source is paid.
        Kind.REVIEW_REWARD,
        Kind.NEW_CUSTOMER,
        Kind.PURCHASE,
        Kind.OTHER,
        -> lot.remark?.takeIf { it.isNotBlank() }
            ?: if (lot.source.equals("paid", ignoreCase = true)) "购买赠送" else "活动赠送"
    }
}
