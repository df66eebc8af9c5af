/*
 * Hands back the Boolean it receives; the body never suspends.
 */
package com.torsabex.emonote.feature.diary

private suspend fun passBooleanThroughAgain(b: Boolean): Boolean = b
