/*
 * Draws an animated starfield behind intro content, using an AGSL runtime shader rendered onto a
 * SurfaceView from its own HandlerThread, with a plain near-black box on API levels below 33. The
 * composable creates the view, forwards the active flag to it, and releases it when it leaves
 * composition. Inside the view, surface callbacks start and stop the render thread, and a
 * generation counter voids frames posted by a stopped thread. A lock-guarded clock accumulates
 * running time only while animation is requested and the surface exists, so iTime resumes where it
 * paused rather than jumping ahead.
 */
package com.torsabex.emonote.feature.intro.anim

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RuntimeShader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

/**
 * 银河动画背景。
 *
 * 在独立渲染线程上用 RuntimeShader 绘制到 SurfaceView，动画钟随 SurfaceView
 * 生命周期暂停与恢复；API 33 以下退化为纯色背景。
 */

private const val GALAXY_SRC = """
uniform float2 iResolution;
uniform float iTime;
uniform float hueShift;
uniform float density;
uniform float glowIntensity;
uniform float saturation;
uniform float rotationSpeed;
uniform float twinkleIntensity;
uniform float speed;

const float PI = 3.14159265359;

float hash21(float2 p) {
    p = fract(p * float2(123.34, 456.21));
    p += dot(p, p + 45.32);
    return fract(p.x * p.y);
}
float tri(float x) { return abs(fract(x) * 2.0 - 1.0); }
float tris(float x) { float t = fract(x); return 1.0 - smoothstep(0.0, 1.0, abs(2.0 * t - 1.0)); }
float trisn(float x) { float t = fract(x); return 2.0 * (1.0 - smoothstep(0.0, 1.0, abs(2.0 * t - 1.0))) - 1.0; }

float3 hsv2rgb(float3 c) {
    float4 K = float4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);
    float3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);
    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);
}

float starFn(float2 uv, float flare) {
    float d = length(uv);
    float m = (0.05 * glowIntensity) / d;
    float rays = smoothstep(0.0, 1.0, 1.0 - abs(uv.x * uv.y * 1000.0));
    m += rays * flare * glowIntensity;
    // MAT45 = float2x2(0.7071,-0.7071,0.7071,0.7071) 列主序
    float2 r = float2(0.7071 * (uv.x + uv.y), 0.7071 * (uv.y - uv.x));
    rays = smoothstep(0.0, 1.0, 1.0 - abs(r.x * r.y * 1000.0));
    m += rays * 0.3 * flare * glowIntensity;
    m *= smoothstep(1.0, 0.2, d);
    return m;
}

float3 starLayer(float2 uv) {
    float3 col = float3(0.0);
    float2 gv = fract(uv) - 0.5;
    float2 id = floor(uv);
    float starSpd = iTime * 0.05;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            float2 offset = float2(float(x), float(y));
            float2 si = id + offset;
            float seed = hash21(si);
            float size = fract(seed * 345.32);
            float gloss = tri(starSpd / (3.0 * seed + 1.0));
            float flare = smoothstep(0.9, 1.0, size) * gloss;

            float red = smoothstep(0.2, 1.0, hash21(si + 1.0)) + 0.2;
            float blu = smoothstep(0.2, 1.0, hash21(si + 3.0)) + 0.2;
            float grn = min(red, blu) * seed;
            float3 base = float3(red, grn, blu);

            float hue = atan(base.g - base.r, base.b - base.r) / (2.0 * PI) + 0.5;
            hue = fract(hue + hueShift / 360.0);
            float sat = length(base - float3(dot(base, float3(0.299, 0.587, 0.114)))) * saturation;
            float val = max(max(base.r, base.g), base.b);
            base = hsv2rgb(float3(hue, sat, val));

            float2 pad = float2(
                tris(seed * 34.0 + iTime * speed / 10.0),
                tris(seed * 38.0 + iTime * speed / 30.0)
            ) - 0.5;

            float s = starFn(gv - offset - pad, flare);
            float tw = trisn(iTime * speed + seed * 6.2831) * 0.5 + 1.0;
            tw = mix(1.0, tw, twinkleIntensity);
            s *= tw;
            col += s * size * base;
        }
    }
    return col;
}

half4 main(float2 fragCoord) {
    float2 focalPx = 0.5 * iResolution;
    float2 uv = (fragCoord - focalPx) / iResolution.y;

    // 自动旋转 rot = float2x2(cos,-sin,sin,cos) 列主序
    float ang = iTime * rotationSpeed;
    float ca = cos(ang); float sa = sin(ang);
    uv = float2(ca * uv.x + sa * uv.y, -sa * uv.x + ca * uv.y);

    float3 col = float3(0.0);
    float spd = iTime * 0.05;
    for (int i = 0; i < 3; i++) {
        float fi = float(i) / 3.0;
        float depth = fract(fi + spd);
        float scale = mix(20.0 * density, 0.5 * density, depth);
        float fade = depth * smoothstep(1.0, 0.9, depth);
        col += starLayer(uv * scale + fi * 453.32) * fade;
    }

    float alpha = length(col);
    alpha = smoothstep(0.0, 0.3, alpha);
    alpha = min(alpha, 1.0);
    return half4(half3(col), half(alpha));
}
"""

/**
 * Takes the active flag from the caller; toggling it pauses or resumes the animation clock without
 * recreating the view.
 */
@Composable
fun GalaxyBackground(
    modifier: Modifier,
    active: Boolean,
) {
    // RuntimeShader needs API 33, so older devices get a static fill in the same modifier bounds.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Box(modifier.background(Color(0xFF0A0A0A)))
        return
    }
    // update is remembered per active value, so a new lambda is supplied only when active changes;
    // setAnimationActive also returns early on repeated values.
    AndroidView(
        factory = { ctx -> GalaxySurfaceView(ctx) },
        modifier = modifier,
        onRelease = { it.releaseRenderer() },
        update = remember(active) { { view: GalaxySurfaceView -> view.setAnimationActive(active) } },
    )
}

/**
 * Surface callbacks and public calls mutate state on the caller's thread while drawFrame runs on
 * the render thread; the volatile flags and clockLock carry state between them.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private class GalaxySurfaceView(
    context: Context,
) : SurfaceView(context), SurfaceHolder.Callback {
    /**
     * Holds the shader once obtainShader assigns it; each frame fills a rectangle with this paint.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clockLock = Any()

    private var renderThread: HandlerThread? = null
    private var renderHandler: Handler? = null
    private var renderShader: RuntimeShader? = null
    // 每次启动/停止渲染线程时递增，使旧线程投递的帧失效
    private var renderGeneration = 0
    /**
     * Zero means the clock is stopped; otherwise it is the elapsedRealtimeNanos value when the
     * clock last resumed.
     */
    private var clockStartedAtNanos = 0L
    /**
     * Running time banked by earlier pauses, added to the current run in animationSeconds.
     */
    private var accumulatedNanos = 0L
    @Volatile private var surfaceReady = false
    @Volatile private var activeRequested = false
    /**
     * Once set by releaseRenderer it is never cleared, so every entry point turns into a no-op.
     */
    @Volatile private var released = false

    init {
        // Nothing is drawn through the view's own onDraw; all pixels come from the surface buffer.
        setWillNotDraw(true)
        setZOrderOnTop(false)
        // Opaque format is consistent with drawFrame clearing to black before the shader pass.
        holder.setFormat(PixelFormat.OPAQUE)
        holder.addCallback(this)
    }

    fun setAnimationActive(active: Boolean) {
        if (released || activeRequested == active) return
        activeRequested = active
        // If active arrives before the surface exists, the else branch runs instead, and
        // surfaceCreated resumes the clock later because activeRequested stays true.
        if (active && surfaceReady) {
            resumeClock()
            scheduleFrame(immediate = true)
        } else {
            pauseClock()
            // Clears the pending frame, ending the self-rescheduling chain in drawFrame.
            renderHandler?.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Called from onRelease; pauses the clock and stops the thread exactly once.
     */
    fun releaseRenderer() {
        if (released) return
        released = true
        activeRequested = false
        pauseClock()
        stopRenderThread()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (released) return
        surfaceReady = true
        startRenderThread()
        if (activeRequested) {
            resumeClock()
        }
        // Draws one frame even when inactive, so a paused surface shows a still image at the
        // accumulated time.
        scheduleFrame(immediate = true)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Redraws right away at the new size so the buffer is never left stale.
        scheduleFrame(immediate = true)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing surfaceReady first makes any frame already running on the render thread skip
        // drawing and rescheduling.
        surfaceReady = false
        pauseClock()
        stopRenderThread()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Zero-sized layouts would yield no buffer, so the previous fixed size is kept.
        if (width <= 0 || height <= 0) return
        // 以降低的分辨率渲染，由系统放大到视图尺寸
        val bufferWidth = (width * BUFFER_SCALE).roundToInt().coerceAtLeast(1)
        val bufferHeight = (height * BUFFER_SCALE).roundToInt().coerceAtLeast(1)
        holder.setFixedSize(bufferWidth, bufferHeight)
    }

    /**
     * Teardown mirrors surfaceDestroyed in case the view leaves the window first.
     */
    override fun onDetachedFromWindow() {
        surfaceReady = false
        pauseClock()
        stopRenderThread()
        super.onDetachedFromWindow()
    }

    private fun startRenderThread() {
        // Guards against a second thread, since surfaceCreated can follow an earlier start.
        if (renderThread != null || released) return
        // Bumping the generation voids anything posted under the previous one.
        renderGeneration++
        renderThread = HandlerThread("EmonoteGalaxyRenderer").also {
            it.start()
            renderHandler = Handler(it.looper)
        }
    }

    private fun stopRenderThread() {
        // Runnables already queued keep their captured generation, so after this increment they
        // return immediately in drawFrame.
        renderGeneration++
        renderHandler?.removeCallbacksAndMessages(null)
        renderHandler = null
        renderThread?.quitSafely()
        renderThread = null
    }

    private fun scheduleFrame(immediate: Boolean) {
        val handler = renderHandler ?: return
        val generation = renderGeneration
        // Removing earlier callbacks keeps at most one frame chain queued per handler.
        handler.removeCallbacksAndMessages(null)
        val delay = if (immediate) 0L else FRAME_INTERVAL_MS
        handler.postDelayed({ drawFrame(generation) }, delay)
    }

    private fun drawFrame(generation: Int) {
        // Stale generation, release or a lost surface abandon the frame and stop the chain.
        if (generation != renderGeneration || released || !surfaceReady) return
        // Computed before drawing so the interval includes draw time, keeping frames on a fixed 41
        // ms grid of uptimeMillis.
        val nextFrameAt = SystemClock.uptimeMillis() + FRAME_INTERVAL_MS
        // A failed lock yields null; the frame is skipped but the chain still reschedules.
        val canvas: Canvas? = try {
            holder.lockHardwareCanvas()
        } catch (_: Exception) {
            null
        }
        if (canvas != null) {
            try {
                val shader = obtainShader()
                // Clears to black first; the shader outputs partial alpha from star brightness, so
                // black shows through dark areas.
                canvas.drawColor(android.graphics.Color.BLACK)
                // Resolution is the reduced buffer size, not the view size, since the canvas
                // belongs to the fixed-size surface.
                shader.setFloatUniform("iResolution", canvas.width.toFloat(), canvas.height.toFloat())
                shader.setFloatUniform("iTime", animationSeconds())
                canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
            } finally {
                // Posting in finally returns the locked canvas to the surface even if shader setup
                // throws.
                try {
                    holder.unlockCanvasAndPost(canvas)
                } catch (_: Exception) {
                }
            }
        }
        // Only active animation continues; an inactive view stops after this single frame.
        if (activeRequested && generation == renderGeneration && surfaceReady) {
            renderHandler?.postAtTime({ drawFrame(generation) }, nextFrameAt)
        }
    }

    /**
     * Built lazily on the render thread at first draw; the fixed look uniforms are set once here,
     * while only iResolution and iTime change per frame.
     */
    private fun obtainShader(): RuntimeShader {
        return renderShader ?: RuntimeShader(GALAXY_SRC).also { shader ->
            shader.setFloatUniform("hueShift", 190f)
            shader.setFloatUniform("density", 0.8f)
            shader.setFloatUniform("glowIntensity", 0.1f)
            shader.setFloatUniform("saturation", 0.05f)
            shader.setFloatUniform("rotationSpeed", 0.1f)
            shader.setFloatUniform("twinkleIntensity", 0.0f)
            shader.setFloatUniform("speed", 1.0f)
            paint.shader = shader
            renderShader = shader
        }
    }

    private fun resumeClock() {
        synchronized(clockLock) {
            // Calling this while already running keeps the original start, so time is not lost.
            if (clockStartedAtNanos == 0L) {
                clockStartedAtNanos = SystemClock.elapsedRealtimeNanos()
            }
        }
    }

    private fun pauseClock() {
        synchronized(clockLock) {
            // Stopped clocks are skipped, so repeated pauses never double-count.
            if (clockStartedAtNanos == 0L) return
            // For example resuming at 10 s and pausing at 13 s adds 3e9 ns, then marks the clock
            // stopped.
            accumulatedNanos += SystemClock.elapsedRealtimeNanos() - clockStartedAtNanos
            clockStartedAtNanos = 0L
        }
    }

    /**
     * With 3e9 ns banked and 2e9 ns in the current run it returns 5.0; when stopped it returns
     * only the banked time.
     */
    private fun animationSeconds(): Float = synchronized(clockLock) {
        val running = if (clockStartedAtNanos == 0L) 0L else {
            SystemClock.elapsedRealtimeNanos() - clockStartedAtNanos
        }
        (accumulatedNanos + running) / 1_000_000_000f
    }

    private companion object {
        /**
         * Renders at 45% of each view dimension and lets the surface scale up.
         */
        const val BUFFER_SCALE = 0.45f
        const val FRAME_INTERVAL_MS = 41L // ≈ 24 FPS
    }
}
