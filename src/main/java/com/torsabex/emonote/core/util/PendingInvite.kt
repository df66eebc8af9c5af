/*
 * Keeps one pending invite code in private SharedPreferences; prefs stays null until init, so safe
 * calls skip every read and write before then.
 */
package com.torsabex.emonote.core.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 待兑现的邀请码。
 * - code 以 trim/大写标准化写入，空值即清除
 * - commit 同步写
 * 需先 init，init 前读写均为空操作
 */
object PendingInvite {
    private const val PREFS_NAME = "emonote.pending"
    private const val KEY = "pendingInviteCode"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var code: String?
        get() = prefs?.getString(KEY, null)
        set(value) {
            // For example, " ab12 " is stored as "AB12", and whitespace-only input removes the
            // key.
            val trimmed = value?.trim()?.uppercase()
            if (trimmed.isNullOrEmpty()) {
                prefs?.edit()?.remove(KEY)?.commit()
            } else {
                prefs?.edit()?.putString(KEY, trimmed)?.commit()
            }
        }

    fun clear() {
        prefs?.edit()?.remove(KEY)?.commit()
    }
}
