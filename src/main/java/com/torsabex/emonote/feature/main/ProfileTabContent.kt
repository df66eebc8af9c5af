/*
 * Profile tab body; it only shows ProfileScreen, passing no arguments.
 */
package com.torsabex.emonote.feature.main

import androidx.compose.runtime.Composable
import com.torsabex.emonote.feature.profile.ProfileScreen

@Composable
fun ProfileTabContent() {
    ProfileScreen()
}
