/*
 * Defines a fixed light Material 3 color scheme and the VelneRiaTheme wrapper that applies it to
 * composable content. Navy is the text color on light surfaces and also serves as the inverse
 * surface and scrim. Blue is the primary color and surface tint, and the container and surface
 * tones are pale blues. Navy, Blue and Cyan are public so other code can use the brand colors
 * directly; Cyan is not used in this scheme.
 */
package com.velneria.speech

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Navy = Color(0xFF0B1E50)
val Blue = Color(0xFF1264A3)
val Cyan = Color(0xFF43D9EE)

private val Colors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0F1FC),
    onPrimaryContainer = Navy,
    inversePrimary = Color(0xFF91CDFA),
    secondary = Color(0xFF007B91),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6F6FC),
    onSecondaryContainer = Color(0xFF073C50),
    tertiary = Color(0xFF21578C),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD9EBFF),
    onTertiaryContainer = Navy,
    background = Color(0xFFF1F7FC),
    onBackground = Navy,
    surface = Color.White,
    onSurface = Navy,
    surfaceVariant = Color(0xFFEDF5FC),
    onSurfaceVariant = Color(0xFF526A82),
    surfaceTint = Blue,
    inverseSurface = Navy,
    inverseOnSurface = Color(0xFFF1F7FC),
    error = Color(0xFFC74961),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF526A82),
    outlineVariant = Color(0xFFD2E2EF),
    scrim = Navy,
    surfaceBright = Color.White,
    surfaceContainer = Color(0xFFF1F7FC),
    surfaceContainerHigh = Color(0xFFE7F1F9),
    surfaceContainerHighest = Color(0xFFDCEBF6),
    surfaceContainerLow = Color(0xFFF7FBFE),
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFD2E2EF),
)

@Composable
fun VelneRiaTheme(content: @Composable () -> Unit) {
    // The scheme is applied unconditionally, so the system dark mode setting does not change these
    // colors.
    MaterialTheme(colorScheme = Colors, content = content)
}
