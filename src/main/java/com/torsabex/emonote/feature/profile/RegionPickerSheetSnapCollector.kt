package com.torsabex.emonote.feature.profile
