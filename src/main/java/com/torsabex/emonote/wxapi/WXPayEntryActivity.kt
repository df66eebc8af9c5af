/*
 * Receives the WeChat SDK's payment result on the activity it calls back. It passes the error code
 * to the launcher's pending handle and finishes. An intent the SDK does not handle closes the
 * activity straight away.
 */
package com.torsabex.emonote.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.torsabex.emonote.core.payment.WechatPayLauncher

/**
 * 微信支付回调页（微信按 `<applicationId>.wxapi.WXPayEntryActivity` 回调）：
 * 把 resp.errCode 交给挂起中的 [WechatPayLauncher.pending]，随即关闭。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, WechatPayLauncher.APP_ID)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see the newest callback rather
        // than the one that started the activity.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // With no pending handle the code is dropped, but the activity still finishes either way.
        WechatPayLauncher.pending?.complete(resp.errCode)
        finish()
    }
}
