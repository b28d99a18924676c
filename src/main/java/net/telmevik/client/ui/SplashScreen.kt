/*
 * Draws the launch screen from runtime branding: it collects the branding plus the logo and
 * background versions from RuntimeBranding, decodes the cached image files, and falls back to a
 * brush and the bundled logo where nothing usable is cached. A version change re-runs the decode,
 * so a newly cached image replaces the old one without a relaunch.
 */
package net.telmevik.client.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import net.telmevik.client.brand.Brand
import net.telmevik.client.brand.RuntimeBranding

/** Launch screen: the brand background, the logo and the app name. */
@Composable
fun SplashScreen() {
    // The context is needed only to locate the cached image files.
    val context = LocalContext.current
    val branding by RuntimeBranding.branding.collectAsState()
    // Reading the version as state makes this composable recompose when RuntimeBranding bumps it.
    val logoVersion by RuntimeBranding.logoVersion.collectAsState()
    // The cached runtime logo wins; the baked one shows when none is cached or it won't decode.
    val cachedLogo = remember(logoVersion) { decodeCached(RuntimeBranding.logoFile(context)) }
    // The cached runtime background image fills the splash; the brush by key shows without one.
    val backgroundVersion by RuntimeBranding.backgroundVersion.collectAsState()
    // Keyed on the version alone, so a file rewritten without a version bump keeps showing the
    // earlier decode.
    val cachedBackground = remember(backgroundVersion) { decodeCached(RuntimeBranding.backgroundFile(context)) }
    // The brush paints first and the cached image, when present, is drawn over it with Crop,
    // filling the screen without distortion.
    Box(
        modifier = Modifier.fillMaxSize().background(brandBackgroundBrush(branding?.backgroundKey)),
        contentAlignment = Alignment.Center,
    ) {
        cachedBackground?.let {
            Image(it, contentDescription = "background", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // Declared after the background image, so the logo and name stay on top of it.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val logoModifier = Modifier.size(96.dp)
            if (cachedLogo != null) {
                Image(cachedLogo, contentDescription = "logo", modifier = logoModifier)
            } else {
                Image(painterResource(Brand.logo), contentDescription = "logo", modifier = logoModifier)
            }
            Text(RuntimeBranding.appName, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        }
    }
}

/** A cached brand image, or null when the file is missing or won't decode. */
private fun decodeCached(file: File) = file.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
