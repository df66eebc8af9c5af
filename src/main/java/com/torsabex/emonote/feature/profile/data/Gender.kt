/*
 * Two-gender enum, each constant paired with a Chinese display label.
 */
package com.torsabex.emonote.feature.profile.data

enum class Gender(val label: String) { MALE("男"), FEMALE("女") }
