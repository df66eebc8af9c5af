package com.torsabex.emonote.feature.diary

/** 按当前内容版本触发一次草稿保存。 */
    internal suspend fun fireDraftAtCurrentVersion(viewModel: DiaryWriteViewModel) { viewModel.fireDraft(viewModel.contentVersion) }
