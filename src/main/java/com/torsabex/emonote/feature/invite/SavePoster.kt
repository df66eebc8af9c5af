/*
 * Saves the invite poster for the current code to the album on the IO dispatcher, then puts a
 * success or failure message into the toast state.
 */
package com.torsabex.emonote.feature.invite

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torsabex.emonote.core.util.InvitePoster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePoster(context: Context, ui: State<InviteUiState>, toast: MutableState<String?>) {
    // The inviter reward falls back to 1 while no status is present.
    val ok = withContext(Dispatchers.IO) {
        InvitePoster.saveToAlbum(
            context,
            ui.value.code,
            ui.value.status?.inviterReward ?: 1
        )
    }
    toast.value = if (ok) "已保存到相册" else "保存失败，请检查相册权限"
}
