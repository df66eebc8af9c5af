package com.torsabex.emonote.core.push

import android.content.Context

/**
 * 单个厂商推送通道的接入抽象。每个厂商实现一个（`vendor/` 包下），由 [PushModule] 以 Hilt
 * 多绑定收进 Set，[PushChannelRegistry] 按设备品牌选一个——分发层只面对这个接口，
 * 与具体厂商 SDK 解耦。
 */
interface PushChannelProvider {
    /** 该 provider 对应的通道枚举，与 [PushChannel.detect] 映射。 */
    val channel: PushChannel

    /**
     * 当前设备是否可用（相应厂商的推送服务在本机可用）。[PushChannelRegistry] 对
     * 「检测归本通道但本机厂商服务不可用」的设备不注册推送。
     */
    fun isAvailable(context: Context): Boolean

    /**
     * 异步取本机 push token，就绪后回调 [onToken]（失败或不可用时回 null）。
     */
    fun requestToken(context: Context, onToken: (String?) -> Unit)
}
