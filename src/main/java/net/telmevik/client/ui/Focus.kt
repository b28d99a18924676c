package net.telmevik.client.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ============================================================================
//  D-pad focus helpers
// ----------------------------------------------------------------------------
//  Gives components a *visible* focused state so the user can tell where the
//  highlight is when navigating with a remote. This file adds:
//
//    * `Modifier.dpadFocus()` – animated outline + scale + elevation when the
//      component receives focus.
//    * `Modifier.dpadFocusTarget()` – makes a container focusable and gives it
//      the same focus highlight.
// ============================================================================

private const val FOCUS_SCALE = 1.06f
/**
 * One duration for scale, ring, colour and elevation, so all four start and finish together.
 */
private const val FOCUS_ANIM_MS = 120
private val FOCUS_RING_WIDTH = 3.dp

@Composable
fun Modifier.dpadFocus(
    shape: Shape = RoundedCornerShape(12.dp),
    enabled: Boolean = true,
): Modifier {
    var focused by remember { mutableStateOf(false) }
    // When disabled, everything stays at rest values even while the node holds focus.
    val active = focused && enabled
    val scale by animateFloatAsState(
        targetValue = if (active) FOCUS_SCALE else 1.0f,
        animationSpec = tween(durationMillis = FOCUS_ANIM_MS),
        label = "dpadFocusScale",
    )
    val ringWidth by animateDpAsState(
        targetValue = if (active) FOCUS_RING_WIDTH else 0.dp,
        animationSpec = tween(durationMillis = FOCUS_ANIM_MS),
        label = "dpadFocusRing",
    )
    val ringColor by animateColorAsState(
        targetValue = if (active) MaterialTheme.colorScheme.primary else Color.Transparent,
        animationSpec = tween(durationMillis = FOCUS_ANIM_MS),
        label = "dpadFocusColor",
    )
    val elevation by animateDpAsState(
        targetValue = if (active) 12.dp else 0.dp,
        animationSpec = tween(durationMillis = FOCUS_ANIM_MS),
        label = "dpadFocusElevation",
    )

    // Scale comes before shadow and border, so ring and shadow grow with the content; clip = false
    // keeps content from being cut to the shape.
    return this
        .onFocusChanged { focused = it.isFocused }
        .scale(scale)
        .shadow(elevation = elevation, shape = shape, clip = false)
        .border(width = ringWidth, color = ringColor, shape = shape)
}

/**
 * Explicit D-pad vertical link. If the user presses D-pad UP while this
 * component is focused, focus jumps to [up]. Same with [down]. Use it
 * to lock down a consistent loop on screens where the default 2D
 * heuristic gets stuck.
 */
fun Modifier.dpadVertical(
    up: FocusRequester? = null,
    down: FocusRequester? = null,
): Modifier = onPreviewKeyEvent { event ->
    if (event.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
    // A null requester falls through to false, leaving default navigation to move focus.
    val target = when (event.nativeKeyEvent.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_UP -> up
        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> down
        else -> null
    } ?: return@onPreviewKeyEvent false
    // Returning true consumes the key so default navigation does not also move focus. requestFocus
    // throws if the requester is not attached, and then the key is passed on.
    runCatching { target.requestFocus() }.isSuccess
}


/**
 * For composites that are NOT themselves focusable — typical example is a
 * `Column { ...; Button { }; TextField { } }`. We add `focusable()` so the
 * remote can land on the container, and `dpadFocus()` draws the outline
 * around it while it is focused.
 *
 * Note: this is best applied on the *leaf* focusable element (the Button/TextField)
 * itself via `dpadFocus()`. `dpadFocusTarget` is provided for the cases where
 * you have a wrapping `Column` and want the *whole* card to show a focus ring.
 */
@Composable
fun Modifier.dpadFocusTarget(
    shape: Shape = RoundedCornerShape(12.dp),
): Modifier {
    // Remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    return this
        .dpadFocus(shape = shape)
        .focusable(interactionSource = interactionSource)
}
