/*
 * Service tab body; it only shows ServiceTabScreen, passing no arguments.
 */
package com.torsabex.emonote.feature.main

import androidx.compose.runtime.Composable
import com.torsabex.emonote.feature.service.ServiceTabScreen

@Composable
fun ServiceTabContent() {
    ServiceTabScreen()
}
