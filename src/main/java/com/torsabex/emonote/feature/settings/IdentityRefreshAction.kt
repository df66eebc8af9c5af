/*
 * Refreshes identity status from the store whenever a data event arrives, ignoring the event's
 * contents.
 */
package com.torsabex.emonote.feature.settings

import com.torsabex.emonote.core.events.DataEvent
import com.torsabex.emonote.core.identity.IdentityStatusStore

/** 收到数据事件就重拉身份状态。 */
internal suspend fun refreshIdentityOnEvent(store: IdentityStatusStore, @Suppress("UNUSED_PARAMETER") event: DataEvent) {
    store.refresh()
}
