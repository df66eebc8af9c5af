/*
 * Computes how far a moment lies between two dates, as a fraction clamped to 0..1.
 */
package com.torsabex.emonote.feature.intro

import java.util.Date

class IntroCarouselSimPct : Function3<Date?, Date, Long, Float> {
  override fun invoke(startDate: Date?, endDate: Date, now: Long): Float {
            if (startDate == null || endDate.before(startDate)) return 0f
            // When the two dates are equal, the span becomes 1 ms instead of dividing by zero.
            val total = (endDate.time - startDate.time).coerceAtLeast(1L).toFloat()
            val current = (now - startDate.time).toFloat()
            // For example, start 0, end 1000 and now 250 give 0.25, while now 1500 clamps to 1.
            return (current / total).coerceIn(0f, 1f)
        }
}
