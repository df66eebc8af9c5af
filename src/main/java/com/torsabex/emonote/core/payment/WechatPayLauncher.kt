/*
 * Launches WeChat app payment from server-issued prepay params and suspends until the outcome
 * arrives. launch checks the required params and builds a PayReq. It then stores a
 * CompletableDeferred in the companion field pending, sends the request, and awaits that deferred
 * for up to 300 seconds. A payment callback completes pending and supplies the errCode that launch
 * maps to a LaunchResult; failing that, onForeground does so after its 1.5 s grace. Since pending
 * lives in the companion, every instance shares it, and launch clears it on each exit once
 * registered.
 */
package com.torsabex.emonote.core.payment

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.security.MessageDigest

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 微信 APP 支付启动器。
 *
 * 服务端下单给出的 prepay.params 是微信支付参数（partnerid/prepayid/noncestr/timestamp/
 * package/sign），本端用 `IWXAPI.sendReq(PayReq)` 拉起。
 *
 * 拉起后用 [CompletableDeferred] 挂起 [launch]，并把 deferred 登记到 [pending]；
 * 支付回调完成 deferred 后，由 [launch] 把 errCode 包成 [LaunchResult]：
 * - `0` → [LaunchResult.Launched]
 * - `-2` / [ERR_NO_CALLBACK] → [LaunchResult.Cancelled]
 * - 超时（300s）→ [LaunchResult.Launched]
 * - 其他 → [LaunchResult.Failed]
 */
class WechatPayLauncher(context: Context) : PaymentLauncher {
    private val appContext = context.applicationContext

    /**
     * Created on first access, so construction never touches the SDK; registerApp runs once with
     * the same APP_ID the PayReq carries.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(appContext, APP_ID, true).apply { registerApp(APP_ID) }
    }

    init {
        // 诊断：打印当前 APK 签名 MD5/SHA1，便于核对与微信开放平台登记的签名是否一致。
        logApkSignature()
    }

    private fun logApkSignature() {
        try {
            // API 28+ reads the signing history, while older versions use GET_SIGNATURES. Only the
            // first certificate is hashed, and sig stays null if there is none.
            val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.signingCertificateHistory?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(
                    appContext.packageName, PackageManager.GET_SIGNATURES
                ).signatures?.firstOrNull()
            }
            // Each digest byte becomes two lowercase hex chars, e.g. 0x0A → "0a", giving 32 chars
            // for MD5 and 40 for SHA-1; a null sig logs "null".
            val md5 = sig?.let { MessageDigest.getInstance("MD5").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
            val sha1 = sig?.let { MessageDigest.getInstance("SHA-1").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
            Log.d("WechatPayLauncher", "APK签名 MD5=$md5 SHA1=$sha1 pkg=${appContext.packageName}")
        } catch (e: Exception) {
            Log.w("WechatPayLauncher", "读取签名失败", e)
        }
    }

    override suspend fun launch(channel: String?, prepay: PrepayResult): LaunchResult {
        if (channel != "wechat_app") {
            return LaunchResult.Failed("不支持的支付渠道: $channel")
        }
        val params = prepay.params
        val partnerId = params["partnerid"]
        val prepayId = params["prepayid"]
        val nonceStr = params["noncestr"]
        val timeStamp = params["timestamp"]
        val sign = params["sign"]
        // All five values must be non-empty, while package is optional and defaults below; the log
        // shows only key names, not values.
        if (partnerId.isNullOrEmpty() || prepayId.isNullOrEmpty() ||
            nonceStr.isNullOrEmpty() || timeStamp.isNullOrEmpty() || sign.isNullOrEmpty()
        ) {
            Log.e("WechatPayLauncher", "五要素缺失 params=${params.keys}")
            return LaunchResult.Failed("微信支付参数缺失")
        }
        if (!api.isWXAppInstalled) return LaunchResult.Failed("未安装微信")

        val req = PayReq().apply {
            this.appId = APP_ID
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = params["package"]?.takeIf { it.isNotEmpty() } ?: "Sign=WXPay"
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }

        // 登记 deferred → sendReq 拉起 → 挂起等支付回调完成它。
        val deferred = CompletableDeferred<Int>()
        // Set before sendReq so a callback arriving right after the send finds it; any earlier
        // in-flight deferred is overwritten.
        pending = deferred
        val sent = api.sendReq(req)
        Log.i("WechatPayLauncher", "sendReq sent=$sent partnerId=$partnerId prepayId=$prepayId")
        if (!sent) {
            pending = null
            return LaunchResult.Failed("拉起微信失败(签名/注册校验未过)")
        }
        // After 300 000 ms without completion this yields null, which maps to Launched below
        // rather than Failed.
        val errCode = withTimeoutOrNull(300_000L) { deferred.await() }
        pending = null
        Log.i("WechatPayLauncher", "支付收口 errCode=$errCode")
        return when (errCode) {
            0 -> LaunchResult.Launched          // SUCCESS：已支付成功
            -2 -> LaunchResult.Cancelled        // 用户取消
            ERR_NO_CALLBACK -> LaunchResult.Cancelled
            null -> LaunchResult.Launched       // 300s 未收到回调
            else -> LaunchResult.Failed("微信支付失败(code=$errCode)")
        }
    }

    companion object {
        /** 微信开放平台 AppID。 */
        const val APP_ID = "YOUR_WECHAT_APP_ID"

        /** "无回调"收口码：回前台后仍未收到回调时使用，非微信 ErrCode。 */
        const val ERR_NO_CALLBACK = -999

        /** 当前进行中的支付 deferred；由支付回调完成，由 [launch] 挂起等待。 */
        @Volatile
        var pending: CompletableDeferred<Int>? = null

        /**
         * 回前台兜底：若此时仍有进行中支付，给回调 1.5s 时间到达；
         * 1.5s 后仍是同一笔且未完成，则按 [ERR_NO_CALLBACK] 完成它。
         */
        fun onForeground() {
            val waiter = pending ?: return
            // Runs on the main looper after 1500 ms. The identity and isCompleted checks skip
            // completion if a newer launch replaced pending or a callback already arrived, so only
            // the same unfinished payment gets ERR_NO_CALLBACK, which launch maps to Cancelled.
            Handler(Looper.getMainLooper()).postDelayed({
                if (pending === waiter && !waiter.isCompleted) {
                    Log.i("WechatPayLauncher", "回前台兜底: 1.5s 内无 onResp → 按无回调收口(交由订单查询兜底)")
                    waiter.complete(ERR_NO_CALLBACK)
                }
            }, 1500L)
        }
    }
}
