package com.torsabex.emonote.app

fun postLoginPhase(
    hasBoundInviter: Boolean,
    hasArchive: Boolean,
    hasAskedInviteCode: Boolean,
): RootPhase = when {
    // The invite code screen appears only when all three are false; an existing archive goes
    // straight to MAIN even if the inviter was never bound.
    !hasBoundInviter && !hasArchive && !hasAskedInviteCode -> RootPhase.INVITE_CODE
    hasArchive -> RootPhase.MAIN
    else -> RootPhase.ONBOARDING
}
