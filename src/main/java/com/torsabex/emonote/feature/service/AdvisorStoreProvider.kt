package com.torsabex.emonote.feature.service

/** 应用级入口：供 Composable 取单例 [AdvisorStore]。 */
interface AdvisorStoreProvider {
    /**
     * Must be installed at application level, since the lookup goes through the application
     * context.
     */
    fun advisorStore(): AdvisorStore
}
