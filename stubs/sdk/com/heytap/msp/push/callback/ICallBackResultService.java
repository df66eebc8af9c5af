/*
 * Stand-in for the OPPO/HeyTap MSP Push SDK (com.heytap.msp:push, not served by any registry): only
 * the members EmoNote calls, doing what the device service would.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
  void onRegister(int code, String registerId, String packageName, String miniPackageName);

  void onUnRegister(int code, String packageName, String miniPackageName);

  void onError(int code, String message, String packageName, String miniPackageName);

  void onGetPushStatus(int code, int status);

  void onGetNotificationStatus(int code, int status);

  void onSetPushTime(int code, String result);
}
