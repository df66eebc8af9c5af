package com.torsabex.emonote.feature.profile

/**
 * [GuideCard.key] が空でなく [newKeys] に含まれるガイドを先頭へ、それ以外のガイドを末尾へ並べる。
 * それぞれのグループ内では [guides] の元の順序を保つ。
 */
internal fun prioritizeNewGuides(guides: List<GuideCard>, newKeys: Set<String>): List<GuideCard> {
    val (fresh, legacy) = guides.partition { it.key.isNotEmpty() && it.key in newKeys }
    // Every guide is kept, duplicates included, so the result matches the input size.
    return fresh + legacy
}
