/*
 * Exposes the view model's clearError as a plain callback.
 */
package com.torsabex.emonote.feature.settings

internal fun clearErrorAction(viewModel: MinorProtectionSettingsViewModel): () -> Unit = viewModel::clearError
