package com.torsabex.emonote.feature.profile.data

/** Time unit with its display label and the number of days it stands for. */
enum class TimeUnit(val label: String, val daysPerUnit: Int) {
    /**
     * Month and year are fixed approximations: 30 and 365 days, so two months counts as 60 days.
     */
    DAY("天", 1), WEEK("周", 7), MONTH("月", 30), YEAR("年", 365);
}
