package com.torsabex.emonote.feature.archive

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.core.auth.AuthStore
import com.torsabex.emonote.feature.auth.data.AuthRepository
import com.torsabex.emonote.feature.common.NicknameRule
import com.torsabex.emonote.feature.diary.data.DiaryCacheStore
import com.torsabex.emonote.feature.main.TabBarVisibility
import com.torsabex.emonote.feature.profile.data.ArchiveContent
import com.torsabex.emonote.feature.profile.data.ArchiveFieldEditor
import com.torsabex.emonote.feature.profile.data.ArchivePhase
import com.torsabex.emonote.feature.profile.data.ArchiveSettings
import com.torsabex.emonote.feature.profile.data.DurationValue
import com.torsabex.emonote.feature.profile.data.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ArchiveViewModel @Inject constructor(
    private val repo: ProfileRepository,
    private val cache: DiaryCacheStore,
    private val authStore: AuthStore,
    private val authRepo: AuthRepository,
    private val tabBar: TabBarVisibility,
) : ViewModel() {

    private val _phase = MutableStateFlow(ArchiveSettings.defaultPhase)
    val phase: StateFlow<ArchivePhase> = _phase.asStateFlow()

    private val _showDropdown = MutableStateFlow(false)
    val showDropdown: StateFlow<Boolean> = _showDropdown.asStateFlow()

    private val _editingKey = MutableStateFlow<String?>(null)
    val editingKey: StateFlow<String?> = _editingKey.asStateFlow()

    val values = mutableStateMapOf<String, String>()
    val durations = mutableStateMapOf<String, DurationValue>()

    /**
     * The user and content of a remote save that failed; sent again on that user's next load,
     * before the remote copy is read.
     */
    private var unsaved: Pair<Long?, ArchiveContent>? = null

    fun load() {
        viewModelScope.launch {
            // Cached values are applied first so the screen fills at once; remote values then
            // overwrite them and refresh the cache.
            cache.loadArchive()?.let { applyArchive(it) }
            try {
                unsaved?.let { (owner, content) ->
                    if (owner == authStore.userId.value) repo.saveArchive(content)
                    unsaved = null
                }
                repo.getArchive()?.let { saved ->
                    applyArchive(saved)
                    cache.saveArchive(saved)
                }
            } catch (_: Exception) { /* keep cached values on failure */ }
            // Defaults are filled only after both sources are applied, so they never replace
            // loaded values, except for the nickname field.
            loadValuesFor(_phase.value)
        }
    }

    /** Persists phase, field values and durations to the cache and the repository. */
    fun save(onDone: () -> Unit) {
        // Empty maps are stored as null rather than as empty collections.
        val durationsStored = durations.mapValues { it.value.toStored() }
        val content = ArchiveContent(
            phase = _phase.value.label,
            values = values.toMap().ifEmpty { null },
            durations = durationsStored.ifEmpty { null },
        )
        // The cache is written synchronously before the background save, so a reload right after
        // this shows the new values even if the remote save fails.
        cache.saveArchive(content)
        // Mark a changed nickname as pending locally while the update runs in the background.
        val rawNickname = values["\u5f53\u524d\u79f0\u547c"]?.trim()
        val newNickname = rawNickname?.let { NicknameRule.sanitize(it) }
            ?.takeIf { it.isNotEmpty() && it != authStore.nickname.value }
        if (newNickname != null) authStore.setPendingNickname(newNickname)

        viewModelScope.launch {
            // A failing archive save does not stop the nickname update; its content is kept for the next load.
            try { repo.saveArchive(content); unsaved = null } catch (_: Exception) { unsaved = authStore.userId.value to content }

            // Update the nickname, then clear the pending value whatever the result.
            newNickname?.let { nick ->
                runCatching { authRepo.updateNickname(nick) }
                authStore.clearPendingNickname()
            }
        }
        // This runs before the background work finishes; callers must not assume the remote save
        // or nickname update has completed.
        onDone()
    }

    fun changePhase(p: ArchivePhase) {
        _phase.value = p
        // Stored globally so the next visit opens on the chosen phase.
        ArchiveSettings.defaultPhase = p
        _showDropdown.value = false
        loadValuesFor(p)
    }

    fun toggleDropdown() { _showDropdown.value = !_showDropdown.value }
    fun dismissInlineEditors() {
        _showDropdown.value = false
        _editingKey.value = null
    }
    fun toggleEditing(key: String) {
        // Toggling the key already being edited closes it, so at most one inline editor is open.
        _editingKey.value = if (_editingKey.value == key) null else key
    }
    /**
     * Entered the archive: hide the global bottom tab bar and reset per-visit UI.
     */
    fun onOpen() {
        // onClose must be called on leaving, or the tab bar stays hidden for the rest of the app.
        tabBar.setHidden(true)
        // Reset per-visit UI so re-entry starts from a clean, consistent state.
        _showDropdown.value = false
        _editingKey.value = null
    }

    /** Left the archive: restore the global bottom tab bar. */
    fun onClose() { tabBar.setHidden(false) }

    fun commitOption(key: String, value: String) {
        values[key] = value
        // Committing a value closes the editor.
        _editingKey.value = null
    }

    fun setDurationValue(key: String, dv: DurationValue) { durations[key] = dv }

    private fun loadValuesFor(p: ArchivePhase) {
        p.fieldDefs.forEach { def ->
            when (val editor = def.editor) {
                is ArchiveFieldEditor.Duration -> {
                    // Only missing durations get defaults; durations kept from an earlier phase
                    // survive a phase change.
                    if (!durations.containsKey(def.key))
                        durations[def.key] = DurationValue(editor.defaultDays, editor.defaultUnit)
                }
                else -> if (def.key == "\u5f53\u524d\u79f0\u547c") {
                    // This field always shows the current account nickname when it is set,
                    // overriding any cached or saved value, and is sanitized the same way as on
                    // save.
                    values[def.key] = NicknameRule.sanitize(authStore.nickname.value ?: def.defaultValue)
                } else if (!values.containsKey(def.key)) {
                    values[def.key] = def.defaultValue
                }
            }
        }
    }

    private fun applyArchive(c: ArchiveContent) {
        // An unknown phase label is ignored and the current phase is kept.
        c.phase?.let { label -> ArchivePhase.entries.find { it.label == label }?.let { _phase.value = it } }
        c.values?.forEach { (k, v) ->
            values[k] = if (k == "\u5f53\u524d\u79f0\u547c") NicknameRule.sanitize(v) else v
        }
        c.durations?.forEach { (k, d) -> durations[k] = DurationValue.fromStored(d) }
    }
}
