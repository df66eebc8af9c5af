/*
 * Refreshes an expired access token by posting the stored refresh token to the auth refresh
 * endpoint, then saves the new pair only if the session is unchanged. refreshIfNeeded runs under
 * one lock, so concurrent failing requests queue up. The first one makes the network call, and
 * later ones find the new token in the snapshot and reuse it. isBusinessUnauthorized detects a 401
 * code inside a response body.
 */
package com.torsabex.emonote.core.network

import com.torsabex.emonote.BuildConfig
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.auth.sameSessionGeneration
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * Refreshes the access token through the auth refresh endpoint. Refreshes are
 * serialized on a single lock and bound to the session generation of the
 * failed request.
 */
@Singleton
class AccessTokenRefresher @Inject constructor(
    private val authStore: AuthStore,
    private val json: Json,
) {
    private val lock = Any()
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Dedicated client built on the first refresh, with only timeouts set and no interceptors
     * added.
     */
    private val refreshClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Malformed JSON, a non-object body or a missing or non-integer code all yield false instead
     * of throwing.
     */
    fun isBusinessUnauthorized(raw: String): Boolean = runCatching {
        json.parseToJsonElement(raw).jsonObject["code"]?.jsonPrimitive?.intOrNull == 401
    }.getOrDefault(false)

    /**
     * Returns the token a failed request may retry with. A null result means
     * "do not retry".
     */
    fun refreshIfNeeded(
        failedAccessToken: String?,
        requestGeneration: Long,
    ): String? = synchronized(lock) {
        // With no stored tokens there is nothing to refresh, so the caller must not retry.
        val snapshot = authStore.tokenRefreshSnapshot() ?: return null
        // A request from an earlier session must never refresh or reuse the current session's
        // tokens.
        if (!sameSessionGeneration(snapshot.generation, requestGeneration)) return null
        // A stored token that differs from the failed one means another caller already refreshed,
        // so retry with it. A null failed token always goes to the network.
        if (failedAccessToken != null && snapshot.accessToken != failedAccessToken) {
            return snapshot.accessToken
        }

        // Ensures a trailing slash, so "base" becomes "base/" before "auth/refresh" is appended.
        val apiBase = BuildConfig.BASE_URL.let {
            if (it.endsWith("/")) it else "$it/"
        }
        val body = buildJsonObject {
            put("refreshToken", snapshot.refreshToken)
        }.toString().toRequestBody(mediaType)
        val request = Request.Builder()
            .url(apiBase + "auth/refresh")
            .post(body)
            .build()
        // Transport errors, non-2xx status, a code other than 200, or a missing or blank token all
        // become null, meaning no retry.
        val refreshed = runCatching {
            refreshClient.newCall(request).execute().use { response ->
                val refreshBody = response.takeIf { it.isSuccessful }
                    ?.body?.string()
                    ?.let { json.parseToJsonElement(it).jsonObject }
                val data = refreshBody
                    ?.takeIf { it["code"]?.jsonPrimitive?.intOrNull == 200 }
                    ?.get("data")?.jsonObject
                val token = data?.get("token")?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() }
                    ?: return@use null
                // The response may omit a replacement refresh token.
                token to data.get("refreshToken")?.jsonPrimitive?.contentOrNull
            }
        }.getOrNull() ?: return null

        // The store can reject the pair if the session changed during the call, and then the fresh
        // token is discarded.
        if (!authStore.updateTokensIfSameSession(
                snapshot.generation,
                refreshed.first,
                refreshed.second,
            )
        ) {
            return null
        }
        refreshed.first
    }
}
