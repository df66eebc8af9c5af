/*
 * Lets callers fetch MediaUrl from SingletonComponent via EntryPoints.
 */
package com.torsabex.emonote.core.network

/** 无法走 Hilt 注入的位置通过此入口取单例 */
@dagger.hilt.EntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
interface MediaUrlEntryPoint {
    fun mediaUrl(): MediaUrl
}
