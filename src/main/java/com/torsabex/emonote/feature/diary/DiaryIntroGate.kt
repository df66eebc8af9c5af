/*
 * Stores one "intro shown" boolean per user key in the app's private shared preferences.
 * shouldShow stays true until markShown writes that key, and apply() saves it asynchronously.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context

/**
 * 介绍页"是否已看过"闸门，按用户分别记录；无用户 id 时记在 "anon" 下。
 */
object DiaryIntroGate {
    private fun key(userId: Long?) = "diary_intro_shown_${userId ?: "anon"}"

    fun shouldShow(context: Context, userId: Long?): Boolean {
        val prefs = context.getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
        return !prefs.getBoolean(key(userId), false)
    }

    fun markShown(context: Context, userId: Long?) {
        context.getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean(key(userId), true).apply()
    }
}
