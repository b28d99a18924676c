package net.telmevik.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

import net.telmevik.client.brand.Brand
import net.telmevik.client.brand.RuntimeBranding

private val OnSurfaceDark = Color(0xFFE2E8F0)
private val OnSurfaceVariantDark = Color(0xFF94A3B8)

/**
 * Material 3 theme for TelmeVik.
 *
 * Colors come from RuntimeBranding.branding; any missing or unparsable color
 * falls back to the built-in defaults. Foreground colors on primary and accent
 * are picked automatically so text stays readable. The theme recomposes
 * whenever RuntimeBranding.branding emits, so color changes apply live.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Each emission recomposes the theme, so new branding colors take effect without restarting.
    val branding by RuntimeBranding.branding.collectAsState()

    // A null branding or a null or unparsable field falls back to the default for that color only.
    val primary = RuntimeBranding.parseColor(branding?.primaryColor) ?: Brand.primary
    val accent = RuntimeBranding.parseColor(branding?.accentColor) ?: Brand.accent
    val background = RuntimeBranding.parseColor(branding?.backgroundColor) ?: BrandBackgroundDark
    val surface = RuntimeBranding.parseColor(branding?.surfaceColor) ?: BrandSurfaceDark
    val onSurface = RuntimeBranding.parseColor(branding?.textColor) ?: OnSurfaceDark
    val onSurfaceVariant = RuntimeBranding.parseColor(branding?.mutedTextColor) ?: OnSurfaceVariantDark

    // Derived from the final primary, so a branded primary still gets a readable foreground.
    val onPrimary = primary.readableOn()
    val onAccent = accent.readableOn()
    val error = Color(0xFFF43F5E)
    // Follows the muted text color, so a branded muted color also recolors outlines.
    val outline = onSurfaceVariant.copy(alpha = 0.35f)

    val colorScheme = darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        secondary = accent,
        onSecondary = onAccent,
        tertiary = accent,
        background = background,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surface,
        onSurfaceVariant = onSurfaceVariant,
        error = error,
        outline = outline
    )

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content
    )
}

/**
 * Returns a high-contrast foreground (black or white) for readable content
 * drawn on top of this color, based on its relative luminance.
 */
fun Color.readableOn(): Color {
    // At luminance 0.1791, black and white give equal WCAG contrast ratios (about 4.58:1). Above
    // it, black contrasts more. For example, 0.5 gives black.
    return if (luminance() > 0.1791f) Color.Black else Color.White
}
