/*
 * Lazily chooses the injected provider whose channel equals the detected one and caches it for the
 * life of the singleton. Three checks run in order: the channel must be a vendor channel, a
 * provider for it must be in the injected set, and that provider must report itself available. The
 * first check that fails logs a reason and yields null, which tells callers to skip registration.
 */
package com.torsabex.emonote.core.push

import android.content.Context
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 按设备品牌把 [PushChannel] 对应的 [PushChannelProvider] 定为当前实现。
 * 非厂商通道、该 provider 不在注入集合里、或 [PushChannelProvider.isAvailable] 为否时
 * 返回 null → 调用方跳过注册。
 */
@Singleton
class PushChannelRegistry @Inject constructor(
    @ApplicationContext private val context: Context,
    private val providers: Set<@JvmSuppressWildcards PushChannelProvider>,
) {
    /** 本机所属通道（不看 provider 是否接入或可用）。 */
    val detected: PushChannel = PushChannel.detect()

    /** 本机应用的 provider；非厂商通道 / 该厂商 SDK 未接入 / 本机厂商服务不可用均返回 null。 */
    val current: PushChannelProvider? by lazy {
        val c = detected
        when {
            !c.isVendorChannel -> {
                Log.i(TAG, "本机无对应厂商推送通道 manufacturer=${Build.MANUFACTURER}")
                null
            }
            providers.none { it.channel == c } -> {
                Log.i(TAG, "通道 ${c.wireName} 的 SDK 尚未接入,本机不注册推送")
                null
            }
            else -> {
                // first() cannot throw here because the none() branch above has already returned
                // null when nothing matches. If several providers share a channel, the set's
                // iteration order decides which one is used.
                val provider = providers.first { it.channel == c }
                when {
                    // isAvailable runs only on the first read of current. The outcome is cached,
                    // so later changes in vendor service availability are not picked up in this
                    // process.
                    !provider.isAvailable(context) -> {
                        Log.i(TAG, "通道 ${c.wireName} 的厂商服务在本机不可用")
                        null
                    }
                    else -> provider
                }
            }
        }
    }

    private companion object { const val TAG = "PushChannel" }
}
