/*
 * Screen stages, moving INTRO to FORM to DONE.
 */
package com.torsabex.emonote.feature.profile

enum class AgentStep { INTRO, FORM, DONE }
