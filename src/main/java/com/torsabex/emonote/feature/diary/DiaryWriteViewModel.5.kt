package com.torsabex.emonote.feature.diary

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.network.UploadRepository
import com.torsabex.emonote.feature.diary.data.CompanionResult
import com.torsabex.emonote.feature.diary.data.DiaryRepository
import com.torsabex.emonote.feature.diary.data.SafetyUnlockCondition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 经典模式日记写入：标题 / 正文块编辑、内联图选取与上传。
 */
class DiaryWriteViewModel(
    private val context: Context,
    private val repo: DiaryRepository,
    private val upload: UploadRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(DiaryWriteUiState())
    private var contentVersion = 0L
    private var folderId: Long? = null
    private var sessionEditedAt: String? = null
    private var hintRevealJob: Job? = null
    private var anchorBucket = 0
    private var lastSemanticChars = 0

    companion object {
        fun effectiveCharCount(text: String): Int = MirrorClarityAssembler.effectiveCharCount(text)
    }

    private fun contentTimestampNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())

    /**
     * Within an editing session, the first edit time recorded is reused. Untouched text yields
     * null, so no timestamp is sent.
     */
    private fun localContentTimestamp(textChanged: Boolean): String? =
        if (textChanged) sessionEditedAt ?: contentTimestampNow() else null

    private fun reconcileContentTimestamp(result: CompanionResult, diaryId: Long) {
        // A missing server timestamp leaves both the cache and the UI unchanged.
        val serverTimestamp = result.contentUpdatedAt ?: return
        repo.cache.updateContentModifiedAt(diaryId, folderId, serverTimestamp)
        // Only the later of the shown time and the server time is taken, so the displayed time
        // never moves backward.
        val server = repo.cache.latestTimestamp(_ui.value.createdAt, serverTimestamp) ?: return
        if (server != _ui.value.createdAt) _ui.value = _ui.value.copy(createdAt = server)
        sessionEditedAt = repo.cache.latestTimestamp(sessionEditedAt, serverTimestamp)
    }

    private fun effectiveTitle(): String? {
        val title = _ui.value.title.trim()
        if (title.isNotEmpty()) return title.take(200)
        val body = DiaryBody.plainText(_ui.value.blocks).trim()
        if (body.isEmpty()) return null
        // With an empty title, the first non-blank body line is used, capped at 200 chars. An
        // empty body gives no title at all.
        return body.substringBefore('\n').trim().take(200).ifEmpty { null }
    }

    fun onTitle(t: String) {
        // Titles are single-line, so pasted newlines are stripped. The equality check after
        // stripping skips no-op edits.
        val title = t.replace("\n", "")
        if (title == _ui.value.title) return
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        _ui.value = _ui.value.copy(title = title, guide = GuideUI.None, createdAt = editedAt)
        persistCurrentBody(); scheduleDraft()
    }

    fun onBlockText(id: String, text: String) {
        val before = _ui.value.blocks.firstOrNull { it.id == id } as? DiaryBlock.Text ?: return
        val oldText = before.text ?: return
        if (text == oldText) return
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        // With ANY_EDIT, any text change lifts the safety lock. With CONTENT_RESCAN, the lock
        // stays and only the notice text is kept; for any other state the notice is cleared.
        val releaseSafety = _ui.value.mirrorLockedBySafety && _ui.value.safetyUnlockCondition == SafetyUnlockCondition.ANY_EDIT
        val rescanSafety = _ui.value.mirrorLockedBySafety && _ui.value.safetyUnlockCondition == SafetyUnlockCondition.CONTENT_RESCAN
        _ui.value = _ui.value.copy(
            blocks = _ui.value.blocks.map { if (it.id == id && it is DiaryBlock.Text) it.copy(text = text) else it },
            guide = GuideUI.None,
            mirrorLockedBySafety = if (releaseSafety) false else _ui.value.mirrorLockedBySafety,
            safetyNoticeText = if (rescanSafety) _ui.value.safetyNoticeText else null,
            createdAt = editedAt,
        )
        persistCurrentBody()
        applyTextSnapshot()
        scheduleDraft()
        // 每跨过一个 150 有效字的档位时强制语义刷新
        val chars = effectiveCharCount(DiaryBody.plainText(_ui.value.blocks))
        val bucket = chars / 150
        // The anchor bucket is reassigned on every edit, even when shrinking. Dropping from 310 to
        // 290 chars and climbing back past 300 counts as a new crossing.
        val crossedAnchor = bucket > anchorBucket
        anchorBucket = bucket
        // Lowering the mark after deletions lets the next growth count from the shorter length, so
        // re-typed text can trigger a refresh again.
        lastSemanticChars = minOf(lastSemanticChars, chars)
        scheduleSemantic(crossedAnchor)
    }

    // ——— IME 组合追踪：组合结束后立即应用快照 ———
    private var imeComposing = false
    fun onImeCompositionChanged(composing: Boolean) {
        if (imeComposing == composing) return
        imeComposing = composing
        if (!composing) applyTextSnapshot() // 组合结束立即应用快照
    }

    // ——— 块结构变更：记录编辑时间，持久化 + 草稿 ———
    private fun recordStructuralEdit() {
        val editedAt = contentTimestampNow()
        sessionEditedAt = editedAt
        contentVersion++
        hintRevealJob?.cancel()
        _ui.value = _ui.value.copy(guide = GuideUI.None, createdAt = editedAt)
        persistCurrentBody(); scheduleDraft()
    }
    fun onBlockFocused(id: String) { _ui.value = _ui.value.copy(focusedBlockId = id); applyTextSnapshot(); scheduleDraft() }
    fun consumePendingFocus() { _ui.value = _ui.value.copy(pendingFocusId = null, pendingFocusCaret = null) } // 清空待处理的焦点请求

    // ——— 内联图 ———
    /** 只解码边界读尺寸（inJustDecodeBounds）+ EXIF 旋转，算宽高比；失败返 null。 */
    private fun imageAspectRatio(uri: Uri): Float? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // The bounds-only decode fills outWidth and outHeight and allocates no pixels. An
        // unreadable stream leaves them at zero or below, which yields null instead of a zero or
        // infinite ratio.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
        // A second stream is opened because the first was consumed by the bounds decode. If there
        // is no stream or no tag, the image is treated as unrotated.
        val rotated = context.contentResolver.openInputStream(uri)?.use {
            val o = ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            o == 5 || o == 6 || o == 7 || o == 8
        } ?: false
        // EXIF orientations 5 to 8 mean a 90 or 270 degree turn, so width and height swap. A
        // 4000x3000 photo tagged 6 gives 0.75, not 1.33.
        if (rotated) opts.outHeight.toFloat() / opts.outWidth else opts.outWidth.toFloat() / opts.outHeight
    }.getOrNull()?.takeIf { it > 0f && !it.isInfinite() && !it.isNaN() }

    /** 回填图片真实宽高比（仅在该图尚无比例时写入 block）。 */
    fun onImageRatio(id: String, ratio: Float) {
        if (ratio <= 0f || ratio.isInfinite() || ratio.isNaN()) return
        val b = _ui.value.blocks.firstOrNull { it.id == id } as? DiaryBlock.Image ?: return
        // Only the first reported ratio is stored. A ratio already read at pick time is not
        // overwritten.
        if (b.ratio != null) return
        _ui.value = _ui.value.copy(blocks = _ui.value.blocks.map {
            if (it.id == id) b.copy(ratio = ratio) else it
        })
    }

    /** 选图：在焦点块下方插入 image + 续接空 text；即刻记录编辑并后台上传。 */
    fun addImage(uri: Uri) {
        val image = DiaryBlock.Image(uri = uri, ratio = imageAspectRatio(uri)) // 选图时读取宽高比
        val cursor = DiaryBlock.Text(text = "")
        val list = _ui.value.blocks
        // 焦点块下方插入；无焦点回退文末。
        val at = _ui.value.focusedBlockId?.let { fid -> list.indexOfFirst { it.id == fid }.takeIf { it >= 0 }?.plus(1) } ?: list.size
        val inserted = list.toMutableList().apply { add(at, image); add(at + 1, cursor) }
        _ui.value = _ui.value.copy(blocks = inserted, focusedBlockId = cursor.id, pendingFocusId = cursor.id) // 焦点跟进新空 text
        recordStructuralEdit()           // 选图即记录编辑
        viewModelScope.launch {          // 后台上传，key 就绪后回填并记录编辑
            // Upload failures are swallowed. The image block then keeps a null key while still
            // showing the local uri.
            val data = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@launch
            val key = runCatching { upload.uploadImage(data, "private").key }.getOrNull() ?: return@launch
            _ui.value = _ui.value.copy(blocks = _ui.value.blocks.map {
                // The block is matched by id against the current list, not the one captured at
                // pick time. Edits made during the upload are kept, and a block deleted meanwhile
                // gets no key.
                if (it.id == image.id && it is DiaryBlock.Image) it.copy(key = key) else it
            })
            recordStructuralEdit()
        }
    }

}
