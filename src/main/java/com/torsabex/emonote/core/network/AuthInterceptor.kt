package com.torsabex.emonote.core.network

import com.torsabex.emonote.core.auth.AuthStore
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给每个请求带上 Bearer token，并以 [RequestSessionGeneration] 标记发出请求的会话，
 * 供 [TokenRefreshInterceptor] 判断 401 是否仍属当前会话。
 */
class AuthInterceptor @Inject constructor(
    private val authStore: AuthStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Token and generation come from one snapshot, so they always belong to the same session.
        val snapshot = authStore.authRequestSnapshot()
        val builder = chain.request().newBuilder()
            .tag(RequestSessionGeneration::class.java, RequestSessionGeneration(snapshot.generation))
        snapshot.accessToken?.let { builder.header("Authorization", "Bearer $it") }
        return chain.proceed(builder.build())
    }
}
