/*
 * Declares the Hilt bindings that fill the Set<PushChannelProvider> injected into
 * PushChannelRegistry. Each vendor implementation is contributed as one element of that set.
 */
package com.torsabex.emonote.core.push

import com.torsabex.emonote.core.push.vendor.HonorPushChannelProvider
import com.torsabex.emonote.core.push.vendor.HuaweiPushChannelProvider
import com.torsabex.emonote.core.push.vendor.OppoPushChannelProvider
import com.torsabex.emonote.core.push.vendor.VivoPushChannelProvider
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import dagger.multibindings.Multibinds

/**
 * Hilt 多绑定:把各厂商 [PushChannelProvider] 绑进 Set,供 [PushChannelRegistry] 按品牌选用。
 * 每接入一家厂商就在此追加一条 @Binds ——分发层对此完全无感。
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class PushModule {
    @Multibinds
    abstract fun pushChannelProviders(): Set<PushChannelProvider>

    @Binds @IntoSet
    abstract fun bindHuawei(impl: HuaweiPushChannelProvider): PushChannelProvider

    @Binds @IntoSet
    abstract fun bindHonor(impl: HonorPushChannelProvider): PushChannelProvider

    @Binds @IntoSet
    abstract fun bindOppo(impl: OppoPushChannelProvider): PushChannelProvider

    @Binds @IntoSet
    abstract fun bindVivo(impl: VivoPushChannelProvider): PushChannelProvider
}
