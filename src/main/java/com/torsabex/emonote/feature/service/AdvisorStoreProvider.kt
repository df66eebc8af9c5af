/*
 * Exposes the singleton AdvisorStore so code that Hilt does not inject, such as
 * rememberAdvisorStore, can get it.
 */
package com.torsabex.emonote.feature.service

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** 应用级入口：供 Composable 取单例 [AdvisorStore]。 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AdvisorStoreProvider {
    fun advisorStore(): AdvisorStore
}
