/*
 * Fixed brand color constants, each an opaque 0xAARRGGBB value.
 */
package net.telmevik.client.ui.theme

import androidx.compose.ui.graphics.Color

val BrandPrimaryLight = Color(0xFFE5E7EB)
val BrandPrimaryDark = Color(0xFFE5E7EB)
val BrandSecondaryLight = Color(0xFFD1D5DB)
val BrandSecondaryDark = Color(0xFFD1D5DB)
val BrandAccent = Color(0xFFD1D5DB)
val BrandBackgroundLight = Color(0xFFF8FAFC)
/**
 * AppTheme falls back to this and BrandSurfaceDark when the runtime branding colors are missing or
 * unparsable.
 */
val BrandBackgroundDark = Color(0xFF0A0B10)
val BrandSurfaceLight = Color(0xFFFFFFFF)
val BrandSurfaceDark = Color(0xFF12141C)
val BrandOnPrimary = Color(0xFF000000)
val BrandOnSecondary = Color(0xFF000000)
