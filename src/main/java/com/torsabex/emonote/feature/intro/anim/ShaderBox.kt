package com.torsabex.emonote.feature.intro.anim

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ShaderBrush

/**
 * Fills [modifier]'s bounds with the AGSL shader [body], blended with [blendMode]. Sets the
 * shader's `iResolution` (float2, pixels) and `iTime` (float, seconds, advancing while [animate])
 * each frame, after [setUniforms] has set the rest. RuntimeShader needs API 33; below it nothing
 * is drawn.
 */
@Composable
fun ShaderBox(
    modifier: Modifier,
    body: String,
    animate: Boolean,
    blendMode: BlendMode,
    setUniforms: (RuntimeShader) -> Unit,
) {
    // The box still takes the modifier's size, so the layout matches API 33+ but stays empty.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Box(modifier)
        return
    }
    val time = rememberTimeSeconds(animate)
    // The shader is recompiled only when body changes. The brush wraps this same instance, so
    // uniforms set while drawing reach it.
    val shader = remember(body) { RuntimeShader(body) }
    val brush = remember(shader) { ShaderBrush(shader) }
    Box(
        modifier.drawBehind {
            // setUniforms runs first, so iResolution and iTime here overwrite anything it sets
            // under those names. Reading time.value in the draw phase redraws on every tick.
            setUniforms(shader)
            shader.setFloatUniform("iResolution", size.width, size.height)
            shader.setFloatUniform("iTime", time.value)
            drawRect(brush = brush, blendMode = blendMode)
        },
    )
}
