/*
 * Stores, per device and per user, whether the home intro has been shown, as a boolean in the
 * "emonote_prefs" preferences. shouldShow stays true until markShown writes that key.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context

/**
 * Home 介绍页的显隐记忆：当前登录用户在本设备是否已看过。
 * 以 userId 为 key 区分不同账户，换账户会再次显示一次。
 */
object HomeIntroGate {
    /**
     * A null userId maps to one shared "anon" key.
     */
    private fun key(userId: Long?) = "home_intro_shown_${userId ?: "anon"}"

    fun shouldShow(context: Context, userId: Long?): Boolean {
        val prefs = context.getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
        return !prefs.getBoolean(key(userId), false)
    }

    fun markShown(context: Context, userId: Long?) {
        val prefs = context.getSharedPreferences("emonote_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(key(userId), true).apply()
    }
}
