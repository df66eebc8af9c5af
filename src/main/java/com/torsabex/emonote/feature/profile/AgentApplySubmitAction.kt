package com.torsabex.emonote.feature.profile

import androidx.compose.runtime.MutableState

/**
 * Adapts six star-projected states into a no-argument action that calls submitForm with the view
 * model and all six fields.
 */
private class AgentApplySubmitAction(
    private val model: AgentApplyViewModel,
    private val errorState: MutableState<*>,
    private val nameState: MutableState<*>,
    private val regionState: MutableState<*>,
    private val wechatState: MutableState<*>,
    private val phoneState: MutableState<*>,
    private val codeState: MutableState<*>,
) : () -> Unit {
    /**
     * The casts are unchecked: a state holding a non-String value fails only when submitForm reads
     * it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = submitForm(
        model,
        errorState as MutableState<String?>,
        nameState as MutableState<String>,
        regionState as MutableState<String>,
        wechatState as MutableState<String>,
        phoneState as MutableState<String>,
        codeState as MutableState<String>,
    )
}

/**
 * The form's submit action: clears the shown error, then submits the fields; a rejection is shown
 * through [error].
 */
private fun submitForm(
    model: AgentApplyViewModel,
    error: MutableState<String?>,
    name: MutableState<String>,
    region: MutableState<String>,
    wechat: MutableState<String>,
    phone: MutableState<String>,
    code: MutableState<String>,
) {
    // The old error is cleared before submitting, so only a rejection from this attempt is shown.
    error.value = null
    // Only onError changes state here. A successful submit leaves every field and the error
    // untouched.
    model.submit(
        name = name.value, region = region.value, wechat = wechat.value,
        phone = phone.value, code = code.value,
        onDone = {}, onError = { error.value = it })
}
