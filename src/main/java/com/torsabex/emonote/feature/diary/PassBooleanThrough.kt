/*
 * Returns the given Boolean unchanged, without suspending, despite its suspend modifier.
 */
package com.torsabex.emonote.feature.diary

private suspend fun passBooleanThrough(b: Boolean): Boolean = b
