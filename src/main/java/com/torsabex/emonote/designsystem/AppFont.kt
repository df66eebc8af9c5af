package com.torsabex.emonote.designsystem

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.torsabex.emonote.R

// 思源宋体 SC:常规 + 粗体
val SourceHanSerif = FontFamily(
    Font(R.font.source_han_serif_sc_regular, FontWeight.Normal),
    Font(R.font.source_han_serif_sc_bold, FontWeight.Bold),
)

// 思源黑体 Heavy
val SourceHanSansHeavy = FontFamily(
    Font(R.font.source_han_sans_sc_heavy, FontWeight.Black),
)
