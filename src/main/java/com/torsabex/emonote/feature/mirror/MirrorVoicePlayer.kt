package com.torsabex.emonote.feature.mirror

private const val TAG = "MirrorVoicePlayer"
