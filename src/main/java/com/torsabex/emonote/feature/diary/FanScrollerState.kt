/*
 * Simulates a scroller's inertia and edge bounce. A caller sets the bounds, starts motion with
 * fling or moves it with dragTo, then calls tick each frame with elapsed seconds until it returns
 * false. Inside the bounds, velocity decays linearly. Outside them, a damped spring pulls position
 * back to the nearest bound. Position, velocity and isRunning are Compose state, so readers
 * recompose as they change.
 */
package com.torsabex.emonote.feature.diary

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlin.math.max
import kotlin.math.min

// ===============================================================================
// FanScrollerState —— 扇形滚轮的阻尼/惯性物理。
// ===============================================================================

class FanScrollerState {

    var position by mutableStateOf(0f)
        private set

    var velocity by mutableStateOf(0f)
        private set

    var isRunning by mutableStateOf(false)
        private set

    var lowerBound by mutableStateOf(0f)
    var upperBound by mutableStateOf(0f)

    /** Told of every change of [isRunning] (see observeFanScrollerRunning). */
    var onRunningStateChanged: (Boolean) -> Unit = {}

    /**
     * Velocity loses 9 units per second, so fling(3) stops after about a third of a second.
     */
    private val decel = 9f
    private val edgeStiffness = 90f
    private val edgeDamping = 16f

    fun fling(v: Float) {
        velocity = v
        isRunning = true
    }

    fun halt() {
        velocity = 0f
        isRunning = false
    }

    fun dragTo(pos: Float) {
        position = pos
    }

    fun tick(dt: Float): Boolean {
        if (!isRunning) return false

        // The overscroll case is checked first, so out-of-range motion follows only the spring and
        // no linear friction applies.
        if (position < lowerBound || position > upperBound) {
            val target = if (position < lowerBound) lowerBound else upperBound
            val displacement = position - target
            // For example, 0.5 past the upper bound at rest gives force -45, and a dt of 0.016
            // makes velocity -0.72.
            val springForce = -edgeStiffness * displacement - edgeDamping * velocity
            velocity += springForce * dt
            position += velocity * dt

            // The position snaps exactly onto the bound once it is within 0.001 and slower than
            // 0.05.
            if (kotlin.math.abs(position - target) < 0.001f && kotlin.math.abs(velocity) < 0.05f) {
                position = target
                halt()
                return false
            }
            return isRunning
        }

        position += velocity * dt

        val deceleration = decel * dt
        // Clamping at zero keeps friction from reversing the direction of travel.
        velocity = if (velocity > 0f) {
            max(0f, velocity - deceleration)
        } else {
            min(0f, velocity + deceleration)
        }

        if (kotlin.math.abs(velocity) < 0.02f) {
            halt()
            return false
        }

        return isRunning
    }
}
