/*
 * Orders DiaryDTO values by descending id, so larger ids come first.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.DiaryDTO

private val idComparator = Comparator<DiaryDTO> { a, b -> b.id.compareTo(a.id) }
