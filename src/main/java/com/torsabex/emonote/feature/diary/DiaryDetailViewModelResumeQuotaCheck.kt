package com.torsabex.emonote.feature.diary

/** 恢复时重读一次额度。 */
internal fun DiaryDetailViewModel.resumeQuotaCheck() = loadQuota()
