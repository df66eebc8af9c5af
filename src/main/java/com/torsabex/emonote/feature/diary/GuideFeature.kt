package com.torsabex.emonote.feature.diary

/**
 * 单个特性节点的布局描述。
 */
internal data class GuideFeature(
    val icon: Int,          // 特性图标资源
    val title: String,      // 特性名称
    val desc: String,       // 特性功能描述区
    val textRightAligned: Boolean, // 文字是否右对齐
    val textX: Float,             // 文字起点 X
    val textY: Float,             // 文字上沿 Y
    val textW: Float,             // 文字容器宽度
    val iconCx: Float,            // 图标中心 X
    val iconCy: Float,            // 图标中心 Y
    val iconW: Float,             // 图标绘制宽度
    val iconH: Float,             // 图标绘制高度
    val rotationDeg: Float        // 图标旋转角度
)
