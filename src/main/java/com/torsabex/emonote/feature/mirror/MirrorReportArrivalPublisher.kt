package com.torsabex.emonote.feature.mirror

/** Applies the unseen-report mutation, if any, followed by the arrival emission. */
internal object MirrorReportArrivalPublisher {
    /**
     * Order matters: the unseen flag is set before arrival is emitted, so listeners reacting to
     * arrival already see it.
     */
    inline fun publish(unseen: Boolean, markUnseen: () -> Unit, emitArrived: () -> Unit) {
        if (unseen) markUnseen()
        emitArrived()
    }
}
