/*
 * Builds the Compose Brush for a branded screen background by picking a gradient from a runtime
 * key and blending the primary and accent colors into a dark surface color. A null key gives solid
 * black while the flag below is true, and any unrecognized key gives a faint vertical gradient
 * from primary to surface.
 */
package net.telmevik.client.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import net.telmevik.client.brand.Brand
import net.telmevik.client.ui.theme.BrandBackgroundDark

/**
 * While true, a null key short-circuits to solid black; if set to false, a null key reaches the
 * default gradient in the when below.
 */
private const val FORCE_SOLID_BLACK = true

/**
 * Any color can be overridden, so a key can be previewed with colors other than the brand
 * defaults.
 */
fun brandBackgroundBrush(
    runtimeKey: String? = null,
    primary: Color = Brand.primary,
    accent: Color = Brand.accent,
    surface: Color = BrandBackgroundDark,
): Brush {
    // Without a runtime background key, fall back to plain black.
    if (FORCE_SOLID_BLACK && runtimeKey == null) return SolidColor(Color.Black)
    // Keys match exactly and case-sensitively, so "Aurora" falls to else; "waves" and "mesh" use
    // linearGradient's default start and end.
    return when (runtimeKey) {
        "solid" -> Brush.verticalGradient(
            0.0f to primary.copy(alpha = 0.8f),
            1.0f to surface,
        )
        "aurora" -> Brush.linearGradient(
            colorStops = arrayOf(
                0.0f to accent.copy(alpha = 0.40f),
                0.45f to primary.copy(alpha = 0.18f),
                1.0f to surface,
            ),
            start = Offset.Zero,
            end = Offset.Infinite,
        )
        "circuit" -> Brush.linearGradient(
            colorStops = arrayOf(
                0.0f to primary.copy(alpha = 0.16f),
                0.5f to surface,
                1.0f to accent.copy(alpha = 0.16f),
            ),
            start = Offset.Zero,
            end = Offset.Infinite,
        )
        "waves" -> Brush.linearGradient(
            colorStops = arrayOf(
                0.0f to surface,
                0.55f to primary.copy(alpha = 0.30f),
                1.0f to accent.copy(alpha = 0.42f),
            ),
        )
        "mesh" -> Brush.linearGradient(
            colorStops = arrayOf(
                0.0f to surface,
                0.55f to primary.copy(alpha = 0.14f),
                1.0f to surface,
            ),
        )
        else -> Brush.verticalGradient(
            0.0f to primary.copy(alpha = 0.25f),
            1.0f to surface,
        )
    }
}
