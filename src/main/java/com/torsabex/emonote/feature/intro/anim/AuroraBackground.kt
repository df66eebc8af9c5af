/*
 * Paints an animated aurora by passing AGSL source, an animate flag tied to visibility, additive
 * Plus blending and a uniform-setting lambda to ShaderBox. In the shader, each pixel position
 * divided by the view height is sampled with two-octave Perlin noise whose third axis is time.
 * That noise bends a horizontal band, and brightness falls off exponentially with distance from
 * the band. Two such glow layers are tinted by cosine palettes that scroll along x and by color1
 * and color2, then summed, and the color's length becomes alpha.
 */
package com.torsabex.emonote.feature.intro.anim

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode

/**
 * Big soft aurora glow drawn by an AGSL shader and blended additively;
 * it animates while [visible] is true.
 */
@Composable
fun AuroraBackground(modifier: Modifier, visible: Boolean) {
    // Animation follows visible, so the glow only moves while it is shown.
    ShaderBox(
        modifier = modifier,
        body = AURORA_SRC,
        animate = visible,
        blendMode = BlendMode.Plus,
    ) { s ->
        s.setFloatUniform("speed", 0.70f)
        // Multiplies the height-normalised coordinates before noise sampling, so a larger value
        // packs more noise features into the same screen area.
        s.setFloatUniform("scale", 1.30f)
        // Scales the final colour before alpha is taken from its length, so it changes opacity as
        // well as intensity.
        s.setFloatUniform("brightness", 1.00f)
        s.setFloatUniform("color1", 0.969f, 0.969f, 0.969f) // rgb(247,247,247)
        s.setFloatUniform("color2", 0.882f, 0f / 255f, 255f / 255f) // rgb(225,0,255)
        // Starting noise frequency; the second octave doubles it, giving 2.5 and then 5.0.
        s.setFloatUniform("noiseFreq", 2.5f)
        // First-octave amplitude; the second octave is multiplied by octaveDecay, giving 2.0 and
        // then 0.2.
        s.setFloatUniform("noiseAmp", 2.0f)
        // The band centre lies where noise plus (uv.y * 10 - bandHeight * 10) is zero, so 0.50
        // centres it at half the view height before the noise bends it.
        s.setFloatUniform("bandHeight", 0.50f)
        // Glow is 0.3 * exp(1.3 * (1 - 1.1 * d)) for distance d. At d = 0 this is about 1.10, and
        // at d = 1 it is about 0.26.
        s.setFloatUniform("bandSpread", 1.30f)
        s.setFloatUniform("octaveDecay", 0.10f)
        // With 0 the second glow layer has exactly the same shape as the first and differs only in
        // its palette and tint.
        s.setFloatUniform("layerOffset", 0.0f)
        // With speed 0.7, the first palette shifts by 0.14 and the second by 0.07 per unit of
        // iTime.
        s.setFloatUniform("colorSpeed", 1.0f)
    }
}

/**
 * The noise time axis advances at speed * 0.4, which is 0.28 per unit of iTime.
 */
private const val AURORA_SRC = """
uniform float2 iResolution;
uniform float iTime;
uniform float speed;
uniform float scale;
uniform float brightness;
uniform float3 color1;
uniform float3 color2;
uniform float noiseFreq;
uniform float noiseAmp;
uniform float bandHeight;
uniform float bandSpread;
uniform float octaveDecay;
uniform float layerOffset;
uniform float colorSpeed;

const float TAU = 6.28318530718;

float3 gradientHash(float3 p) {
    p = float3(
        dot(p, float3(127.1, 311.7, 234.6)),
        dot(p, float3(269.5, 183.3, 198.3)),
        dot(p, float3(169.5, 283.3, 156.9))
    );
    float3 h = fract(sin(p) * 43758.5453123);
    float phi = acos(2.0 * h.x - 1.0);
    float theta = TAU * h.y;
    return float3(cos(theta) * sin(phi), sin(theta) * cos(phi), cos(phi));
}
float quinticSmooth(float t) {
    float t2 = t * t; float t3 = t * t2;
    return 6.0 * t3 * t2 - 15.0 * t2 * t2 + 10.0 * t3;
}
float3 cosineGradient(float t, float3 a, float3 b, float3 c, float3 d) {
    return a + b * cos(TAU * (c * t + d));
}
float perlin3D(float amplitude, float frequency, float px, float py, float pz) {
    float x = px * frequency; float y = py * frequency;
    float fx = floor(x); float fy = floor(y); float fz = floor(pz);
    float cx = ceil(x);  float cy = ceil(y);  float cz = ceil(pz);

    float3 g000 = gradientHash(float3(fx, fy, fz));
    float3 g100 = gradientHash(float3(cx, fy, fz));
    float3 g010 = gradientHash(float3(fx, cy, fz));
    float3 g110 = gradientHash(float3(cx, cy, fz));
    float3 g001 = gradientHash(float3(fx, fy, cz));
    float3 g101 = gradientHash(float3(cx, fy, cz));
    float3 g011 = gradientHash(float3(fx, cy, cz));
    float3 g111 = gradientHash(float3(cx, cy, cz));

    float d000 = dot(g000, float3(x - fx, y - fy, pz - fz));
    float d100 = dot(g100, float3(x - cx, y - fy, pz - fz));
    float d010 = dot(g010, float3(x - fx, y - cy, pz - fz));
    float d110 = dot(g110, float3(x - cx, y - cy, pz - fz));
    float d001 = dot(g001, float3(x - fx, y - fy, pz - cz));
    float d101 = dot(g101, float3(x - cx, y - fy, pz - cz));
    float d011 = dot(g011, float3(x - fx, y - cy, pz - cz));
    float d111 = dot(g111, float3(x - cx, y - cy, pz - cz));

    float sx = quinticSmooth(x - fx);
    float sy = quinticSmooth(y - fy);
    float sz = quinticSmooth(pz - fz);

    float lx00 = mix(d000, d100, sx);
    float lx10 = mix(d010, d110, sx);
    float lx01 = mix(d001, d101, sx);
    float lx11 = mix(d011, d111, sx);
    float ly0 = mix(lx00, lx10, sy);
    float ly1 = mix(lx01, lx11, sy);
    return amplitude * mix(ly0, ly1, sz);
}

float auroraGlow(float2 fragCoord, float t) {
    float2 uv = fragCoord / iResolution.y;
    float noiseVal = 0.0;
    float freq = noiseFreq;
    float amp = noiseAmp;
    float2 sp = uv * scale;
    for (int i = 0; i < 2; i++) {
        noiseVal += perlin3D(amp, freq, sp.x, sp.y, t);
        amp *= octaveDecay;
        freq *= 2.0;
    }
    float yBand = uv.y * 10.0 - bandHeight * 10.0;
    return 0.3 * max(exp(bandSpread * (1.0 - 1.1 * abs(noiseVal + yBand))), 0.0);
}

half4 main(float2 fragCoord) {
    float2 uv = fragCoord / iResolution;
    float t = speed * 0.4 * iTime;

    float glow1 = auroraGlow(fragCoord, t);
    float glow2 = auroraGlow(fragCoord, t + layerOffset);

    float3 grad1 = cosineGradient(
        uv.x + iTime * speed * 0.2 * colorSpeed,
        float3(0.5), float3(0.5), float3(1.0), float3(0.3, 0.20, 0.20));
    float3 grad2 = cosineGradient(
        uv.x + iTime * speed * 0.1 * colorSpeed,
        float3(0.5), float3(0.5), float3(2.0, 1.0, 0.0), float3(0.5, 0.20, 0.25));

    float3 col = 0.99 * glow1 * grad1 * color1;
    col += 0.99 * glow2 * grad2 * color2;
    col *= brightness;

    float alpha = clamp(length(col), 0.0, 1.0);
    return half4(half3(col), half(alpha));
}
"""
