package com.torsabex.emonote.core.payment

/** 平台支付 SDK 未接入 */
class PaymentNotConfigured : Exception("支付渠道 SDK 暂未接入")
