/*
 * Top-level screens the root view model switches between.
 */
package com.torsabex.emonote.app

enum class RootPhase {
    INTRO,
    LOGIN,
    INVITE_CODE,
    ONBOARDING,
    MAIN,
}
