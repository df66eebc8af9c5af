package com.torsabex.emonote.feature.diary

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.service.data.CsRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

class DiaryWriteViewModel constructor(
    private val repo: DiaryRepository,
    private val csRepo: CsRepository,
) : ViewModel() {

    companion object {
        /** 有效字数 — 透传到装配器。 */
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }

    private val _ui = MutableStateFlow(DiaryWriteUiState())

    /** 镜像剩余次数（按钮次数）。 */
    private val _mirrorQuotaCount = MutableStateFlow(0)

    /** 拉取镜像剩余额度到 _mirrorQuotaCount。 */
    private fun loadMirrorQuota() {
        viewModelScope.launch {
            // 请求前先取额度票据，保存时回查：票据失效则丢弃本次值，不覆盖显示。
            val ticket = repo.cache.quotaTicket()
            runCatching { repo.mirrorQuota() }
                .onSuccess {
                    Log.d("DiaryWriteVM", "mirrorQuota() = $it → 按钮次数")
                    // The value is shown only when saveQuotaTotal accepts the ticket taken before
                    // the request; negative counts display as 0.
                    if (repo.cache.saveQuotaTotal(it, ticket)) _mirrorQuotaCount.value = maxOf(0, it)
                }
                .onFailure { Log.e("DiaryWriteVM", "mirrorQuota() 失败: ${it.message}", it) }
        }
    }

    /**
     * 拉取服务中心入口状态，更新 [DiaryWriteUiState.hasUnusedPaidService]。
     * 失败时保持原值。
     */
    fun refreshServiceEntryStatus() {
        viewModelScope.launch {
            runCatching { csRepo.serviceEntryStatus() }.onSuccess {
                // A null flag counts as false.
                _ui.value = _ui.value.copy(hasUnusedPaidService = it.hasUnusedPaidService == true)
            }
        }
    }

    /** 防并发锁：创建日记开始后为 non-null，创建失败时重置 */
    private var creatingDeferred: CompletableDeferred<Long?>? = null

    /** 文件夹 id。 */
    private var folderId: Long? = null

    /** 新建草稿幂等令牌。 */
    private var clientToken: String? = null

    /** 内容版本号。 */
    private var contentVersion: Long = 0L

    /**
     * 幂等创建日记（防并发）：已有进行中或已完成的创建时复用同一 deferred。
     */
    fun createDiaryOnce(content: String?, rich: String?, title: String?): CompletableDeferred<Long?> {
        // Both an in-flight and a finished creation return the stored deferred, so repeated calls
        // never send a second draft; only the catch branch clears it, allowing a retry.
        creatingDeferred?.let { return it }
        // The token is kept after a failure, so a retry sends the same token as the failed
        // attempt.
        if (clientToken == null) {
            clientToken = UUID.randomUUID().toString()
            Log.d("DiaryWriteVM", "🔑 新建日记幂等令牌已生成")
        }
        val token = clientToken!!
        // The version is captured before the request; anything typed afterwards raises
        // contentVersion above it and is pushed once the id exists.
        val sentVersion = contentVersion
        val deferred = CompletableDeferred<Long?>()
        creatingDeferred = deferred
        viewModelScope.launch {
            try {
                val result = repo.draft(content, null, folderId, title, null, rich, sentVersion, token)
                val realId = result.diaryId
                // A null or non-positive id completes the deferred with that value but leaves the
                // deferred stored, so later calls get the same result without retrying.
                if (realId != null && realId > 0) {
                    _ui.value = _ui.value.copy(diaryId = realId)
                    repo.cache.saveCompanion(result, realId)  // 创建成功即持久化
                    reconcileContentTimestamp(result, realId)
                    adoptDraftDisplay(result, sentVersion)
                    // 创建期间若用户又继续输入且版本变新，立即推送最新内容。
                    if (contentVersion > sentVersion) {
                        viewModelScope.launch { pushLatestContent(this@launch) }
                    }
                    Log.d("DiaryWriteVM", "✅ createDiaryOnce 成功 realId=$realId")
                }
                deferred.complete(realId)
            } catch (e: Exception) {
                Log.e("DiaryWriteVM", "❌ createDiaryOnce 失败: ${e.message}", e)
                creatingDeferred = null
                // Callers awaiting the deferred get null rather than an exception.
                deferred.complete(null)
            }
        }
        return deferred
    }

}
