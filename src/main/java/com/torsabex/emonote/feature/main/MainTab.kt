/*
 * The three bottom tabs; MainTabSelection starts on DIARY.
 */
package com.torsabex.emonote.feature.main

enum class MainTab { DIARY, SERVICE, PROFILE }
