/*
 * Polls the server for each diary whose mirror report is still pending, saves successes, announces
 * failures and drops finished ids from the pending list, with only one resume run at a time.
 */
package com.torsabex.emonote.feature.mirror

import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 续跑所有"未出结果"的报告：按 id 轮询报告端点，把成功（或失败）的结果落到本地。
 *
 * 发现 userId==null 时先跳过，让旧记录留着，待登录后再续跑。
 *
 * 取到终态（成功 / 失败）的 id 从 `pendingMirrors` 移除，避免下次重复拉取。
 */
@Singleton
class MirrorReportResumeService @Inject constructor(
  private val repo: DiaryRepository,
  private val authStore: AuthStore,
) {
  /**
   * Under a SupervisorJob, one failed resume run does not cancel the scope for later runs.
   */
  private val scope = CoroutineScope(SupervisorJob())
  private val mutex = Mutex()
  private val maxPollSeconds = 20 * 60

  // 用服务自有的 scope 而非页面 scope，轮询不随页面结束；单条最长轮询 20 分钟。
  fun resumePending() {
    scope.launch {
      if (authStore.userId.value == null) return@launch           // 等登录后再续跑
      if (!mutex.tryLock()) return@launch                          // 已在续跑，避免并发重复
      try {
        val ids = repo.pendingMirrors()
        // coroutineScope waits for every poll, so the lock stays held until all of them finish,
        // and calls made meanwhile are dropped.
        coroutineScope { ids.forEach { launch { poll(it) } } }
      } finally { mutex.unlock() }
    }
  }

  private suspend fun poll(diaryId: Long) {
    // If the deadline passes or repeated errors end polling, the id stays pending and is polled
    // again on a later resume.
    val deadline = System.currentTimeMillis() + maxPollSeconds * 1000L
    var delay = 3000L
    var consecutiveErrors = 0

    while (System.currentTimeMillis() < deadline) {
      val dto = runCatching { repo.mirrorReport(diaryId) }.getOrNull()

      // 0. 成功 + report 齐了 → 落盘 + 出列 + 清开始时刻 + 推送 + 弹横幅
      if (dto?.status == "succeeded" && !dto.report.isNullOrEmpty()) {
        repo.saveMirrorReport(dto.report, diaryId)
        val removed = repo.removePendingMirror(diaryId)
        repo.cache.clearMirrorStart(diaryId)
        MirrorReportArrivalPublisher.publish(
          unseen = removed,
          markUnseen = { repo.cache.markUnseenReport(diaryId) },
          emitArrived = { MirrorEvents.emitArrived(diaryId, dto.report) },
        )
        return
      }

      // 1. 失败 → 出列 + 清开始时刻 + 横幅
      if (dto?.status == "failed") {
        repo.removePendingMirror(diaryId)
        repo.cache.clearMirrorStart(diaryId)
        MirrorEvents.emitFailed(diaryId)
        return
      }

      // 2. 拿到结果且不是 error → 继续等，逐步拉长间隔
      if (dto != null && dto.status != "error") {
        consecutiveErrors = 0
        delay = minOf(15_000L, delay + 2000L)
      } else {
        // 3. 没拿到或 status 为 error → 指数退避，连续 6 次放弃
        consecutiveErrors++
        if (consecutiveErrors >= 6) return
        // Each error doubles the current wait, capped at 60s, so from 3s the waits are 6, 12, 24
        // and 48 seconds. The sixth error in a row ends polling before it waits again.
        delay = minOf(60_000L, delay * 2)
      }

      delay(delay)
    }
  }
}
