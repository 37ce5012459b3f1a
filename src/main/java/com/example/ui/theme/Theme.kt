/*
 * Builds a light and a dark Material 3 color scheme from the brand colors, then picks one and
 * wraps the content in MaterialTheme with the shared Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Background and surface use different dark tones, so cards stand apart from the page, and the
 * light blue primary carries dark text.
 */
private val DarkColorScheme = darkColorScheme(
    primary = LightTechBlue,
    onPrimary = CharcoalDark,
    secondary = SlateGrey,
    onSecondary = IceSurface,
    background = DeepSpaceBackground,
    onBackground = IceSurface,
    surface = DarkCardSurface,
    onSurface = IceSurface
)

private val LightColorScheme = lightColorScheme(
    primary = TechBlue,
    onPrimary = IceSurface,
    secondary = SlateGrey,
    onSecondary = CharcoalDark,
    background = SnowBackground,
    onBackground = CharcoalDark,
    surface = IceSurface,
    onSurface = CharcoalDark
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to false, so callers get the light scheme unless they pass true, because
    // no system setting is read here.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
