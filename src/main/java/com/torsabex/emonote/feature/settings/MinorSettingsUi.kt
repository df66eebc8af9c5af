/*
 * Immutable state of the minor-protection settings screen, replaced through copy by its view
 * model.
 */
package com.torsabex.emonote.feature.settings

import com.torsabex.emonote.core.identity.EmergencyContact
import com.torsabex.emonote.core.identity.MinorProtectionStatus

/**
 * Defaults are no protection, no contacts, idle and no error.
 */
data class MinorSettingsUi(val status: MinorProtectionStatus = MinorProtectionStatus.notEnabled, val contacts:List<EmergencyContact> = emptyList(), val busy:Boolean=false, val error:String?=null)
