package com.torsabex.emonote.feature.diary

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.MirrorReportDTO
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DiaryWriteViewModel : ViewModel() {
    val ui: StateFlow<DiaryWriteUiState>
    val mirrorQuotaCount: StateFlow<Int>

    /* ------- delete ------- */

    fun deleteCurrent(onDeleteId: (Long) -> Unit) {
        // 用户删除意图：置 deleting，取消写 draft/写伴生协程
        deleting = true
        // Background jobs are cancelled before deleting so a pending companion or draft write
        // cannot recreate what is being removed.
        companionJob?.cancel(); companionJob = null
        draftJob?.cancel(); draftJob = null
        val current = _ui.value.diaryId
        // 即刻 tombstone
        if (current != null && current > 0) repo.cache.addPendingDelete(current)
        // 创建中删除：记录其令牌
        if (current == null && creatingDeferred != null) {
            clientToken?.let { repo.cache.addPendingDeleteToken(it) }
        }
        // 按 id/token 双 key 移除正文
        repo.bodyStore.remove(current?.takeIf { it > 0 }, clientToken)
        if (current == null) {
            // 无 id：建库在途时按令牌软删
            val token = clientToken
            if (token != null && creatingDeferred != null) {
                Log.d(TAG, "🗑 deleteCurrent 建库在途按令牌软删")
                viewModelScope.launch {
                    // Failure is only logged; the token tombstone and body removal above already
                    // stand locally.
                    runCatching { repo.deleteDiaryByToken(token) }
                        .onFailure { Log.e(TAG, "deleteCurrent 令牌软删失败: ${it.message}", it) }
                }
            }
            // Without an id, onDeleteId is never called, even when no create is in flight.
            return
        }
        // 交由调用方回调处理删除
        onDeleteId(current)
    }

    /* ------- AI 镜像反馈 ------- */

    /** 拉镜像简报 DTO。 */
    suspend fun fetchMirrorReportDto(diaryId: Long): MirrorReportDTO =
        repo.mirrorReport(diaryId)

    /** 提交 AI 镜像反馈：立即本地标已评，后台协程上报远端。
     *  有 id 时返回 true，无 id 返回 false。 */
    fun submitMirrorFeedback(diaryId: Long?, reaction: String, feelingText: String?): Boolean {
        if (diaryId == null) return false
        // Marked done before the remote call, so a failed upload still leaves the diary shown as
        // reviewed.
        repo.cache.markMirrorFeedbackDone(diaryId)
        viewModelScope.launch {
            val ok = repo.mirrorFeedback(diaryId, reaction, feelingText)
            if (!ok) Log.w(TAG, "mirrorFeedback($diaryId) 远端提交失败，本地已保留已评价状态")
        }
        // True means the local mark was made, not that the remote submit succeeded.
        return true
    }

    /** 是否已提交镜像反馈（读本地缓存 [repo.cache.hasMirrorFeedback]）；无 id 为 false。 */
    fun isMirrorFeedbackDone(diaryId: Long?): Boolean =
        if (diaryId != null) repo.cache.hasMirrorFeedback(diaryId) else false

    companion object {
        private const val TAG = "DiaryWriteVM"

        /** 有效字数，委托 MirrorClarityAssembler 计算。 */
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }
}
