package com.torsabex.emonote.feature.diary

/**
 * 写日记页教程：标题说明 → 镜子说明。
 */
enum class DiaryWriteTutorialStep { TitleHint, MirrorHint }
