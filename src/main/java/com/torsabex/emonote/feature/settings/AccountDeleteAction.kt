/*
 * Runs account deletion through the view model and mirrors the outcome into Compose state: success
 * invokes the callback, failure stores an error message, and the deleting flag is cleared
 * afterwards in both cases.
 */
package com.torsabex.emonote.feature.settings

import androidx.compose.runtime.MutableState

/** 删除账号:成功 -> 调用 onDeleted;失败 -> 展示错误。无论结果都结束删除中状态。 */
internal suspend fun deleteAccountAndReport(
    model: AccountViewModel,
    onDeleted: () -> Unit,
    errorState: MutableState<String?>,
    deletingState: MutableState<Boolean>,
) {
    val result = model.deleteAccount()
    if (result.isSuccess) onDeleted()
    result.exceptionOrNull()?.let {
        // A null or empty exception message falls back to the default retry text.
        setAccountDeleteError(errorState, it.message?.takeIf(String::isNotEmpty) ?: "注销失败,请重试")
    }
    setDeleting(deletingState, false)
}

internal fun setAccountDeleteError(errorState: MutableState<String?>, message: String) {
    errorState.value = message
}

internal fun setDeleting(deletingState: MutableState<Boolean>, deleting: Boolean) {
    deletingState.value = deleting
}
