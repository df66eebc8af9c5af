/*
 * Four flow phases, declared in order from PREP to DONE.
 */
package com.torsabex.emonote.feature.service

internal enum class FlowPhase { PREP, CHECKING, CHANNEL_PICKER, DONE }
