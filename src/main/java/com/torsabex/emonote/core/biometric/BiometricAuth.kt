/*
 * Confirms the user's identity with a weak biometric or the device credential and reports the
 * outcome through one callback. If the device cannot authenticate, or the activity is not a
 * FragmentActivity, it reports true without showing a prompt.
 */
package com.torsabex.emonote.core.biometric

import android.app.Activity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuth {
    /**
     * Shown as the prompt title when the caller passes no reason.
     */
    private const val DEFAULT_REASON = "验证身份以解锁私密日记"

    fun authenticate(activity: Activity, reason: String = DEFAULT_REASON, onResult: (Boolean) -> Unit) {
        val appContext = activity.applicationContext
        val manager = BiometricManager.from(appContext)
        val can = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        // Any status other than success, such as missing hardware or nothing enrolled, skips the
        // prompt and reports true.
        if (can != BiometricManager.BIOMETRIC_SUCCESS) {
            onResult(true)  // 无法验证时直接放行
            return
        }
        // BiometricPrompt needs a FragmentActivity, so other activities report true unprompted.
        if (activity !is FragmentActivity) {
            onResult(true)
            return
        }
        val prompt = BiometricPrompt.PromptInfo.Builder()
            .setTitle(reason)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .setConfirmationRequired(false)
            .build()
        val bp = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(appContext),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
                // A rejected attempt leaves the prompt open for retry. Only success, or an error
                // such as cancellation, reaches onResult.
                override fun onAuthenticationFailed() = Unit
            }
        )
        bp.authenticate(prompt)
    }
}
