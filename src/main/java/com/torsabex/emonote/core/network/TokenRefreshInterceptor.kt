/*
 * Retries a request once with a refreshed access token when its response signals unauthorized.
 * That signal is either HTTP 401 or a 2xx body the refresher recognizes. The request's session
 * generation is compared with the current one before and after refreshing. If they differ, the
 * original response is returned untouched.
 */
package com.torsabex.emonote.core.network

import com.torsabex.emonote.core.auth.SessionGenerationClock
import com.torsabex.emonote.core.auth.sameSessionGeneration
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

class TokenRefreshInterceptor @Inject constructor(
    private val refresher: AccessTokenRefresher,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // The retried request carries this header, so a second unauthorized response is passed
        // through rather than retried again.
        if (request.header(RETRY_HEADER) == RETRY_VALUE) return response

        val path = request.url.encodedPath
        // Responses to the refresh endpoint itself are not handled here, which keeps a refresh
        // from triggering another refresh.
        if (path.endsWith("/auth/refresh") || !response.isUnauthorizedEnvelope()) return response

        // Untagged requests are treated as belonging to the current session.
        val requestGeneration = request.tag(RequestSessionGeneration::class.java)?.value
            ?: SessionGenerationClock.current()
        if (!canHandleUnauthorized(SessionGenerationClock.current(), requestGeneration)) return response

        val failedToken = request.header("Authorization")?.removePrefix("Bearer ")
        val refreshedToken = refresher.refreshIfNeeded(failedToken, requestGeneration) ?: return response
        // The session may have changed while the refresh ran. In that case the stale token is not
        // used for a retry.
        if (!canHandleUnauthorized(SessionGenerationClock.current(), requestGeneration)) return response

        // The first response is closed before proceeding again.
        response.close()
        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $refreshedToken")
                .header(RETRY_HEADER, RETRY_VALUE)
                .build(),
        )
    }

    private fun Response.isUnauthorizedEnvelope(): Boolean {
        if (code == 401) return true
        if (code !in 200..299 || body == null) return false
        // peekBody reads up to 65536 bytes without consuming the body, so the caller can still
        // read it. A read failure counts as not unauthorized.
        val body = runCatching { peekBody(65536).string() }.getOrNull() ?: return false
        return refresher.isBusinessUnauthorized(body)
    }

    private companion object {
        const val RETRY_HEADER = "X-EmoNote-Refresh-Retry"
        const val RETRY_VALUE = "1"
    }
}

fun canHandleUnauthorized(currentGeneration: Long, requestGeneration: Long): Boolean =
    sameSessionGeneration(currentGeneration, requestGeneration)
