/*
 * Diary tab body; it only shows DiaryHomeScreen, passing no arguments.
 */
package com.torsabex.emonote.feature.main

import androidx.compose.runtime.Composable
import com.torsabex.emonote.feature.diary.DiaryHomeScreen

@Composable
fun DiaryTabContent() {
    DiaryHomeScreen()
}
