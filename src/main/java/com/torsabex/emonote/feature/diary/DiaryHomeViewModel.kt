/*
 * Holds the diary home screen's folder list as one state flow and keeps it in step with a local
 * cache, the backend, mirror and push events, login changes and tab selection. loadFolders shows
 * cached folders only while the list is empty, then merges the server list over it and saves the
 * result back to the cache. Create, rename, lock, cover and delete first change the in-memory
 * list, usually save it with syncFolderCache, then call the repository; failed create, delete and
 * cover changes are undone. Items are matched by localId, because folderId stays null until the
 * server has created the folder.
 */
package com.torsabex.emonote.feature.diary

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.core.events.DataDomain
import com.torsabex.emonote.core.events.DataEventOrigin
import com.torsabex.emonote.core.events.collectDataInvalidated
import com.torsabex.emonote.core.network.NetworkMonitor
import com.torsabex.emonote.core.network.UploadRepository
import com.torsabex.emonote.core.push.PushManager
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore
import com.torsabex.emonote.feature.diary.data.DiaryDTO
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.main.MainTab
import com.torsabex.emonote.feature.main.MainTabSelection
import com.torsabex.emonote.feature.main.TabBarVisibility
import com.torsabex.emonote.feature.mirror.MirrorEvents

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 日记首页状态。
 *
 * - loadFolders()：先用缓存即时展示，再静默拉网覆盖。
 * - 同步增删改：新建/改名/改封面/锁 先本地更新再调后端；新建、删除、改封面失败时回滚。
 */
@HiltViewModel
class DiaryHomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repo: DiaryRepository,
    private val cache: DiaryCacheStore,
    private val upload: UploadRepository,
    private val tabBar: TabBarVisibility,
    val networkMonitor: NetworkMonitor,
    private val authStore: AuthStore,
    private val mainTabSelection: MainTabSelection,
    private val pushManager: PushManager,
) : ViewModel() {

    /**
     * Only passes the flag on to the shared tab bar state.
     */
    fun setTabBarHidden(hidden: Boolean) { tabBar.setHidden(hidden) }

    /** 待处理的 mirror 日记 diaryId，来自 [PushManager]。 */
    val pendingMirrorDiaryId: StateFlow<Long?> = pushManager.pendingMirrorDiaryId
    /**
     * Hands the id back to PushManager, which clears the pending value that pendingMirrorDiaryId
     * shows.
     */
    fun consumePendingMirror(diaryId: Long) = pushManager.consumePendingMirror(diaryId)

    /**
     * Every change swaps in a whole new value built with copy.
     */
    private val _ui = MutableStateFlow(DiaryHomeUiState())
    val ui = _ui.asStateFlow()

    init {
        // 监听 mirror 到达事件以刷新 foldersWithUnseen，使红点能即时出现。
        viewModelScope.launch {
            // Each arrival reads the unseen set from the cache again and does not go to the
            // network.
            MirrorEvents.arrived.collect { refreshUnseen() }
        }
        // 服务端通知日记域失效（如别处新建了日记本）时重新拉取列表。
        collectDataInvalidated(viewModelScope, DataDomain.DIARY) { if (it.origin != DataEventOrigin.LOCAL) loadFolders() }
        // 登录用户切换时清空内存中的文件夹列表。
        viewModelScope.launch {
            // drop(1) skips the first value, so only later user changes clear the list. An empty
            // list also lets the next loadFolders fill it from the cache again.
            authStore.userId.drop(1).collect { _ui.value = _ui.value.copy(diaries = emptyList()) }
        }
        // 每次进入日记 Tab 时强制刷新。
        viewModelScope.launch {
            // The first value is dropped, so only later selections of the DIARY tab trigger a
            // reload.
            mainTabSelection.selected.drop(1).collect { tab ->
                if (tab == MainTab.DIARY) loadFolders()
            }
        }
    }

    /** 从缓存刷新有未读报告的文件夹集合 */
    fun refreshUnseen() {
        // Replaces the whole set with what the cache reports now.
        _ui.value = _ui.value.copy(foldersWithUnseen = cache.foldersWithUnseenReports())
    }

    fun loadFolders() {
        refreshUnseen()
        // 先用缓存即时展示
        if (_ui.value.diaries.isEmpty()) {
            // The cache is read only when the list is empty, so it never overwrites placeholders
            // that are still waiting for the server.
            cache.loadFolders()?.let { cached ->
                _ui.value = _ui.value.copy(diaries = cached.map(DiaryUi::from))
            }
        }
        viewModelScope.launch {
            // A network failure is swallowed; the list keeps its cached or local content.
            val r = runCatching { repo.folders() }
            if (r.isSuccess) {
                val fresh = r.getOrThrow()
                // Server ids decide which saved folders survive. For example, local [A(1), B(2),
                // P(null)] and server [1, 3] give [A, P, new 3]: A is updated, B is dropped and
                // placeholder P is kept.
                val knownIds = fresh.map { it.folderId }.toSet()
                val merged = _ui.value.diaries.toMutableList()
                fresh.forEach { f ->
                    val idx = merged.indexOfFirst { it.folderId == f.folderId }
                    if (idx >= 0) {
                        // Only coverUrl and isDefault come from the server for known folders;
                        // local title and lock state are kept. isDefault is stored as 1 for true.
                        merged[idx] = merged[idx].copy(coverUrl = f.coverUrl, isDefault = f.isDefault == 1)
                    } else if (merged.none { it.folderId == f.folderId }) {
                        merged.add(DiaryUi.from(f))
                    }
                }
                // Items with a null folderId are still being created and are never filtered out.
                val filtered = merged.filter { it.folderId == null || it.folderId in knownIds }
                _ui.value = _ui.value.copy(diaries = filtered)
                // The cache is written only after a successful fetch.
                syncFolderCache()
            }
            // Set on both success and failure, so it means the first attempt has finished, not
            // that it worked.
            _ui.value = _ui.value.copy(loadedOnce = true)
        }
    }

    /** 关闭邀请横幅。 */
    fun dismissInviteBanner() {
        _ui.value = _ui.value.copy(showInviteBanner = false)
    }

    /**
     * Returns null on any failure, so callers cannot tell a missing diary from a network error.
     */
    suspend fun getDiary(diaryId: Long): DiaryDTO? = runCatching { repo.getDiary(diaryId) }.getOrNull()

    fun unlock(diary: DiaryUi) = setLocked(diary, false)

    fun setLocked(diary: DiaryUi, locked: Boolean) {
        // 乐观更新：本地立即生效，再同步到后端（失败忽略）。
        updateLocal(diary.localId) { it.copy(locked = locked) }
        syncFolderCache()
        // A placeholder with no folderId changes only locally and in the cache.
        val id = diary.folderId ?: return
        viewModelScope.launch {
            // Locking is stored on the server through isLocked (1 = locked); failures are
            // ignored, so the local state can drift from the server.
            runCatching { repo.updateFolder(id, isLocked = if (locked) 1 else 0) }
        }
    }

    fun rename(diary: DiaryUi, name: String) {
        updateLocal(diary.localId) { it.copy(title = name) }
        syncFolderCache()
        val id = diary.folderId ?: return
        // Rename failures are ignored and nothing is rolled back.
        viewModelScope.launch { runCatching { repo.updateFolder(id, name = name) } }
    }

    /** 新建文件夹 —— 乐观占位 + 后端创建 + 必要时上传封面。 */
    fun createFolder(name: String, locked: Boolean, cover: Uri?) {
        val trimmed = name.trim()
        // The placeholder goes at the end of the list and shows the chosen cover from its local
        // Uri.
        val new = DiaryUi(title = trimmed, coverLocal = cover, locked = locked)
        // Captured now because the coroutine finds the item later by localId, after the list may
        // have changed.
        val localId = new.localId
        _ui.value = _ui.value.copy(diaries = _ui.value.diaries + new)
        viewModelScope.launch {
            // 先上传封面，再创建文件夹。
            var coverKey: String? = null
            if (cover != null) {
                val bytes = readBytes(cover)
                // An unreadable Uri or a failed upload leaves coverKey null, and the folder is
                // still created without a cover.
                if (bytes != null) coverKey = runCatching { upload.uploadImage(bytes, "private").key }.getOrNull()
            }
            val r = runCatching { repo.createFolder(trimmed, coverKey, isLocked = if (locked) 1 else 0) }
            if (r.isSuccess) {
                val f = r.getOrThrow()
                // coverUrl is set to the upload key, not to a value from the create response.
                updateLocal(localId) { it.copy(folderId = f.folderId, coverUrl = coverKey) }
                syncFolderCache()
            } else {
                Log.e("DiaryHomeVM", "新建文件夹失败: ${r.exceptionOrNull()?.message}", r.exceptionOrNull())
                // 回滚
                _ui.value = _ui.value.copy(diaries = _ui.value.diaries.filterNot { it.localId == localId })
                syncFolderCache()
            }
        }
    }

    /** 自动创建 EmoNote 文件夹（无封面、不锁）+ 回调 folderId 用于进入 */
    fun autoCreateAndEnter(onCreated: (Long) -> Unit) {
        val new = DiaryUi(title = "EmoNote", locked = false)
        val localId = new.localId
        _ui.value = _ui.value.copy(diaries = _ui.value.diaries + new)
        viewModelScope.launch {
            // onCreated runs inside runCatching, so an exception it throws also takes the rollback
            // branch and removes the item.
            val r = runCatching {
                val f = repo.createFolder("EmoNote")
                updateLocal(localId) { it.copy(folderId = f.folderId, coverUrl = f.coverUrl, locked = false) }
                syncFolderCache()
                onCreated(f.folderId)
            }
            if (r.isFailure) {
                Log.e("DiaryHomeVM", "自动创建文件夹失败: ${r.exceptionOrNull()?.message}", r.exceptionOrNull())
                // 回滚
                _ui.value = _ui.value.copy(diaries = _ui.value.diaries.filterNot { it.localId == localId })
                syncFolderCache()
            }
        }
    }

    fun deleteFolder(diary: DiaryUi) {
        // The index is kept so the folder can be put back in place; an unknown localId does
        // nothing.
        val removedIndex = _ui.value.diaries.indexOfFirst { it.localId == diary.localId }
        if (removedIndex < 0) return
        _ui.value = _ui.value.copy(diaries = _ui.value.diaries.filterNot { it.localId == diary.localId })
        syncFolderCache()
        // A placeholder without a folderId is removed only locally.
        val id = diary.folderId ?: return
        viewModelScope.launch {
            val r = runCatching { repo.deleteFolder(id) }
            if (r.isSuccess) {
                // 清理该文件夹下日记的未读报告标记与日记缓存。
                val deleted = r.getOrThrow()
                // Clears unseen-report markers for the diaries cached in this folder, then empties
                // that folder's diary cache.
                cache.loadDiaries(id)?.forEach { cache.clearUnseenReport(it.id) }
                cache.saveDiaries(emptyList(), id)
                refreshUnseen()
                // 返回 true 时，以默认文件夹「我的日记」放回原位置。
                if (deleted) {
                    val defaultFolder = diary.copy(
                        folderId = diary.folderId,
                        title = "我的日记",
                        coverUrl = null, coverLocal = null,
                        locked = false, isDefault = true,
                    )
                    val list = _ui.value.diaries.toMutableList()
                    // 插入回原删除位置
                    val insertAt = removedIndex.coerceAtMost(list.size)
                    list.add(insertAt, defaultFolder)
                    _ui.value = _ui.value.copy(diaries = list)
                    syncFolderCache()
                }
            }
            if (r.isFailure) {
                // 回滚 — 将被删除项插回原位置
                val list = _ui.value.diaries.toMutableList()
                val insertAt = removedIndex.coerceAtMost(list.size)
                // Puts back the snapshot passed in, so local edits made to it after the call are
                // lost.
                list.add(insertAt, diary)
                _ui.value = _ui.value.copy(diaries = list)
                syncFolderCache()
            }
        }
    }

    /** 更换封面 —— 先本地显示新图片，上传成功后写回 coverUrl，失败回滚。 */
    fun setCover(diary: DiaryUi, img: Uri) {
        // Kept so that a failure can restore both cover fields.
        val originalLocal = diary.coverLocal
        val originalUrl = diary.coverUrl
        updateLocal(diary.localId) { it.copy(coverLocal = img) }
        // Without a folderId only the local preview changes; nothing is uploaded and the cache is
        // not synced.
        val folderId = diary.folderId ?: return
        viewModelScope.launch {
            val r = runCatching {
                // An unreadable Uri throws here, which sends it to the rollback branch.
                val bytes = readBytes(img) ?: throw IllegalStateException("read uri failed")
                val result = upload.uploadImage(bytes, "private")
                // If this update fails after a successful upload, the local cover is still rolled
                // back.
                repo.updateFolder(folderId, coverUrl = result.key)
                result
            }
            if (r.isSuccess) {
                val key = r.getOrThrow().key
                updateLocal(diary.localId) { it.copy(coverUrl = key) }
                syncFolderCache()
            } else {
                updateLocal(diary.localId) { it.copy(coverUrl = originalUrl, coverLocal = originalLocal) }
                syncFolderCache()
            }
        }
    }

    // MARK: - helpers

    private fun updateLocal(localId: String, transform: (DiaryUi) -> DiaryUi) {
        // If no item has this localId, the list is left as it was.
        _ui.value = _ui.value.copy(
            diaries = _ui.value.diaries.map { if (it.localId == localId) transform(it) else it }
        )
    }

    private fun syncFolderCache() {
        // Items for which toFolderDTO returns null are left out of the cache.
        cache.saveFolders(_ui.value.diaries.mapNotNull { it.toFolderDTO() })
    }

    /**
     * Returns null when the stream cannot be opened or read; use closes the stream in both cases.
     */
    private fun readBytes(uri: Uri): ByteArray? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
    }.getOrNull()
}
