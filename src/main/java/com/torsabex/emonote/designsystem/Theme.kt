/*
 * Supplies the app's Material 3 theme: two fixed color schemes built from AppColor values plus a
 * few literal colors, and one shared type scale. EmoNoteTheme chooses the dark or light scheme
 * from a Boolean that defaults to the system dark-mode setting. It passes that scheme and the type
 * scale to MaterialTheme, which exposes them to every composable inside content. The schemes and
 * typography are top-level vals created once and reused, so switching modes only changes which
 * scheme object is passed. Color roles and text styles not set here keep the defaults of
 * lightColorScheme, darkColorScheme and Typography.
 */
package com.torsabex.emonote.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Primary and primaryContainer share the accent, so filled and tonal components get the same fill.
 * Secondary and tertiary roles hold identical values, so components using either role look the
 * same. The scrim is black at 0.32 alpha, so anything drawn under it stays about two-thirds
 * visible.
 */
private val LightColors = lightColorScheme(
    primary = AppColor.accent,
    onPrimary = Color.White,
    primaryContainer = AppColor.accent,
    onPrimaryContainer = Color.White,
    inversePrimary = AppColor.background,

    secondary = AppColor.textSecondary,
    onSecondary = Color.White,
    secondaryContainer = AppColor.separator,
    onSecondaryContainer = AppColor.textPrimary,

    tertiary = AppColor.textSecondary,
    onTertiary = Color.White,
    tertiaryContainer = AppColor.separator,
    onTertiaryContainer = AppColor.textPrimary,

    background = AppColor.background,
    onBackground = AppColor.textPrimary,

    surface = AppColor.surface,
    onSurface = AppColor.textPrimary,

    surfaceVariant = AppColor.surface,
    onSurfaceVariant = AppColor.textSecondary,

    // Disable M3 tonal elevation tint so components keep their explicit color.
    surfaceTint = Color.Transparent,

    inverseSurface = AppColor.textPrimary,
    inverseOnSurface = AppColor.background,

    error = Color(0xFFE5484D),
    onError = Color.White,
    errorContainer = Color(0xFFFFD6D6),
    onErrorContainer = Color(0xFF7F1D1D),

    outline = AppColor.separator,
    outlineVariant = AppColor.separator,

    scrim = Color.Black.copy(alpha = 0.32f),
)

/**
 * Background and surface are both AppColor.loginBackground, so cards and sheets blend into the
 * screen unless a component sets its own color. The transparent surfaceTint stops elevation from
 * lightening them. The scrim is black at 0.6 alpha, darker than the light scheme's 0.32.
 */
private val DarkColors = darkColorScheme(
    primary = AppColor.accent,
    onPrimary = Color.White,
    primaryContainer = AppColor.accent,
    onPrimaryContainer = Color.White,
    inversePrimary = AppColor.loginBackground,

    secondary = AppColor.textOnDark,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3A3A3A),
    onSecondaryContainer = AppColor.textOnDark,

    tertiary = AppColor.textOnDark,
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF3A3A3A),
    onTertiaryContainer = AppColor.textOnDark,

    background = AppColor.loginBackground,
    onBackground = AppColor.textOnDark,

    surface = AppColor.loginBackground,
    onSurface = AppColor.textOnDark,

    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = AppColor.textOnDark,

    surfaceTint = Color.Transparent,

    inverseSurface = AppColor.textOnDark,
    inverseOnSurface = AppColor.loginBackground,

    error = Color(0xFFFF6B6B),
    onError = Color.White,
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFFD6D6),

    // phoneButtonBorder used as outline in dark.
    outline = AppColor.phoneButtonBorder,
    outlineVariant = AppColor.phoneButtonBorder,

    scrim = Color.Black.copy(alpha = 0.6f),
)

/**
 * Default Material 3 type scale with custom headline, title and body sizes.
 */
private val EmoNoteTypography = Typography(
    headlineSmall = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 24.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 17.sp,
    ),
)

/**
 * Wrap your app content in this to apply the EmoNote light/dark color scheme.
 * The `darkTheme` parameter defaults to the system setting and can be set
 * to force one variant or the other.
 */
@Composable
fun EmoNoteTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The scheme is chosen on each recomposition, so a caller passing darkTheme = true gets
    // DarkColors whatever the system setting is. Typography is the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = EmoNoteTypography,
        content = content,
    )
}
