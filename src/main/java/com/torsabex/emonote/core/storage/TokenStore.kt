/*
 * Keeps session state in two files. Access and refresh tokens go in an EncryptedSharedPreferences
 * file; user id, uid, nickname and per-user flags go in a plain private preferences file. The
 * encrypted file is opened and test-read at construction, and if decryption fails it is wiped and
 * rebuilt, so the tokens then read as null. Construction also copies a legacy unscoped onboarding
 * flag to the stored user's scoped key. Every setter and flag write uses commit, so the value is
 * persisted before the call returns.
 */
package com.torsabex.emonote.core.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The reset path also opens this name through plain getSharedPreferences, so both calls must
 * address the same file.
 */
private const val SECURE_PREFS_NAME = "emonote.auth.secure"

/** 引导态等标记按 userId 分键;userId 为 null 时用原 key。 */
fun scopedAuthFlagKey(prefix: String, userId: Long?): String =
    if (userId != null) "$prefix.$userId" else prefix

/**
 * token 与 refresh token 存在 EncryptedSharedPreferences 中;
 * userId/uid/昵称等非敏感信息存在普通 preferences。
 * 引导态与邀请码问询标记按 userId 分键。
 */
@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Built eagerly during construction, so a decryption failure is handled before any token
     * getter runs.
     */
    private var secure: SharedPreferences = createSecurePrefsOrReset()
    // 非敏感偏好。
    private val prefs: SharedPreferences =
        context.getSharedPreferences("emonote.auth", Context.MODE_PRIVATE)
    /**
     * This block runs after secure and prefs are initialized because it follows them in
     * declaration order; it reads userId through prefs, so prefs must stay declared above it.
     */
    init {
        // 旧的引导态键不带 userId;若当前用户尚无分键值,把旧键的完成态归到当前用户名下。
        this.userId?.let { userId ->
            val scoped = scopedAuthFlagKey(K_ONBOARDED, userId)
            // Example: user 42 has a legacy "auth.onboarded" set to true and no
            // "auth.onboarded.42", so the scoped key is set to true. An existing scoped value,
            // even false, is left as is, and the legacy key is never removed.
            if (!prefs.contains(scoped) && prefs.getBoolean(K_ONBOARDED, false)) {
                prefs.edit().putBoolean(scoped, true).commit()
            }
        }
    }

    /** 建加密 prefs 并立即试读解密;解密失败则清空重建(token 按无会话处理)。 */
    private fun createSecurePrefsOrReset(): SharedPreferences =
        try {
            val p = buildSecurePrefs()
            // 立即读一次以触发解密,失败则走下面的清空重建。
            p.getString(K_TOKEN, null)
            // Reading both entries forces decryption here, so a failure surfaces during
            // construction rather than in a later getter.
            p.getString(K_REFRESH_TOKEN, null)
            p
        } catch (e: Exception) {
            android.util.Log.w("TokenStore", "secure prefs 解密失败,判定为跨装置/克隆残留密文,清空重建", e)
            // Wipes every entry in the file, encrypted tokens included, through the plain
            // preferences API; the encrypted wrapper itself could not be built or read.
            context.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
            // A second failure here is not caught and propagates out of the constructor.
            buildSecurePrefs()
        }
    /**
     * AES-SIV encrypts key names deterministically, so the same name always maps to the same
     * stored entry; values use AES-GCM.
     */
    private fun buildSecurePrefs(): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    /**
     * access token。解密失败时当作「无 token」返回 null,不向调用方抛出。
     */
    var token: String?
        get() =
        try {
            secure.getString(K_TOKEN, null)
        } catch (e: Exception) {
            android.util.Log.w("TokenStore", "token 解密失败,当作未登录", e)
            null
        }
        set(value) {
            // A null value removes the entry instead of storing null.
            secure.edit().apply { if (value == null) remove(K_TOKEN) else putString(K_TOKEN, value) }.commit()
        }
    /** 续期凭证;解密失败同样返回 null。 */
    var refreshToken: String?
        get() =
        try {
            secure.getString(K_REFRESH_TOKEN, null)
        } catch (e: Exception) {
            android.util.Log.w("TokenStore", "refresh token 解密失败,当作不可续期", e)
            null
        }
        set(value) {
            secure.edit().apply { if (value == null) remove(K_REFRESH_TOKEN) else putString(K_REFRESH_TOKEN, value) }.commit()
        }
    /** 当前账号 id;未保存时返回 null。 */
    var userId: Long?
        get() = if (prefs.contains(K_USER_ID)) prefs.getLong(K_USER_ID, 0L) else null
        set(value) {
            // The getter checks contains() before getLong, so a missing id reads as null rather
            // than as 0.
            prefs.edit().apply {
                if (value == null) remove(K_USER_ID) else putLong(K_USER_ID, value)
            }.commit()
        }
    /** 公开 uid。 */
    var uid: String?
        get() = prefs.getString(K_UID, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(K_UID) else putString(K_UID, value)
            }.commit()
        }
    /** 用户昵称。 */
    var nickname: String?
        get() = prefs.getString(K_NICKNAME, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(K_NICKNAME) else putString(K_NICKNAME, value)
            }.commit()
        }
    /** 该用户是否已完成引导(按 userId 分键)。 */
    fun hasCompletedOnboarding(userId: Long?): Boolean = prefs.getBoolean(scopedAuthFlagKey(K_ONBOARDED, userId), false)
    /** 记引导完成标记(按 userId 分键)。 */
    fun setCompletedOnboarding(userId: Long?, completed: Boolean) {
        prefs.edit().putBoolean(scopedAuthFlagKey(K_ONBOARDED, userId), completed).commit()
    }
    /** 清掉该用户的引导完成标记。 */
    fun clearOnboarded(userId: Long?) {
        prefs.edit().remove(scopedAuthFlagKey(K_ONBOARDED, userId)).commit()
    }
    /** 该用户是否已被问过邀请码(按 userId 分键)。 */
    fun hasAskedInviteCode(userId: Long?): Boolean = prefs.getBoolean(scopedAuthFlagKey(K_INVITE_CODE_ASKED, userId), false)

    /**
     * Sets or resets the invite-code flag under this user's scoped key; a null userId writes the
     * unscoped "auth.inviteCodeAsked".
     */
    fun setInviteCodeAsked(userId: Long?, asked: Boolean) {
        prefs.edit().putBoolean(scopedAuthFlagKey(K_INVITE_CODE_ASKED, userId), asked).commit()
    }

    /** 清掉该用户的邀请码问询标记。 */
    fun clearInviteCodeAsked(userId: Long?) {
        prefs.edit().remove(scopedAuthFlagKey(K_INVITE_CODE_ASKED, userId)).commit()
    }

    /**
     * The token keys are used only with the encrypted file; all other keys are used only with the
     * plain file.
     */
    private companion object {
        const val K_TOKEN = "auth.token"
        const val K_REFRESH_TOKEN = "auth.refreshToken"
        const val K_USER_ID = "auth.userId"
        const val K_UID = "auth.uid"
        const val K_NICKNAME = "auth.nickname"
        const val K_ONBOARDED = "auth.onboarded"
        const val K_INVITE_CODE_ASKED = "auth.inviteCodeAsked"
    }
}
