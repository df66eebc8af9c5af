package com.torsabex.emonote.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.feature.invite.data.InviteRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 邀请码绑定页的 ViewModel：最薄的一层，只委托给 [InviteRepository.bind]。
 */
@HiltViewModel
class InviteEntryViewModel @Inject constructor(
    private val inviteRepo: InviteRepository,
) : ViewModel() {

    // 防连点：进绑定请求即置 true，绑定结束（成功或失败）复位。
    private val binding = AtomicBoolean(false)

    fun bind(code: String, onError: (String) -> Unit, onDone: () -> Unit) {
        // A second tap while a bind is in flight returns here without launching another request.
        if (!binding.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                // If bind throws, onDone is skipped, the refusal goes to onError and the finally
                // block still clears the flag so the user can retry.
                inviteRepo.bind(code)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e.message ?: "邀请码无效")
            } finally {
                binding.set(false)
            }
        }
    }
}
