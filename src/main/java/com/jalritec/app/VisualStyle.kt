/*
 * Defines the app's visual style: two Material 3 color schemes, a category-to-container color
 * lookup, and small composables (banner, location pin label, business image with placeholder).
 * Colors come from MaterialTheme.colorScheme, so they follow whichever of TlenLight or TlenDark
 * the theme installs, except for the fixed gradients and tints written inline. BusinessImage hands
 * its sized frame to BusinessPlaceholder, so both branches occupy the same area.
 */
package com.jalritec.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalritec.app.data.Business

/**
 * Top-level constants outside any scheme, so they keep the same value in light and dark mode; Navy
 * holds the same value as the light scheme's onBackground and onSurface.
 */
val Navy = Color(0xFF152436)
val Mamey = Color(0xFFFF6410)
val OnMamey = Color(0xFF251000)

/**
 * Roles not passed here keep lightColorScheme's defaults.
 */
val TlenLight = lightColorScheme(
    primary = Color(0xFF9F3904), onPrimary = Color.White, primaryContainer = Color(0xFFFFDAC1), onPrimaryContainer = Color(0xFF4A1900), secondary = Color(0xFF006B54), onSecondary = Color.White, secondaryContainer = Color(0xFFAFF0D6), onSecondaryContainer = Color(0xFF004333), tertiary = Color(0xFF78570A), tertiaryContainer = Color(0xFFFFE7A3), onTertiaryContainer = Color(0xFF462F00), background = Color(0xFFF6F7FA), onBackground = Color(0xFF152436), surface = Color(0xFFFFFFFF), onSurface = Color(0xFF152436), onSurfaceVariant = Color(0xFF4A5869), outline = Color(0xFF7B8796), surfaceContainer = Color(0xFFFFFFFF), surfaceContainerHigh = Color(0xFFF0F2F6)
)

/**
 * Background, surface and surfaceContainerLowest are pure black, and the container levels step up
 * from there.
 */
val TlenDark = darkColorScheme(
    primary = Color(0xFFFFB47D), onPrimary = Color(0xFF522200), primaryContainer = Color(0xFF773600), onPrimaryContainer = Color(0xFFFFDCC4), secondary = Color(0xFF94DFC3), onSecondary = Color(0xFF00382A), secondaryContainer = Color(0xFF175544), onSecondaryContainer = Color(0xFFBBF5DF), tertiary = Color(0xFFFFD370), tertiaryContainer = Color(0xFF5E4407), onTertiaryContainer = Color(0xFFFFE7A3), background = Color.Black, onBackground = Color(0xFFF7F7F7), surface = Color.Black, onSurface = Color(0xFFF7F7F7), surfaceVariant = Color(0xFF222222), onSurfaceVariant = Color(0xFFD0D0D0), outline = Color(0xFF969696), outlineVariant = Color(0xFF444444), surfaceBright = Color(0xFF242424), surfaceContainer = Color(0xFF121212), surfaceContainerHigh = Color(0xFF191919), surfaceContainerHighest = Color(0xFF242424), surfaceContainerLow = Color(0xFF0D0D0D), surfaceContainerLowest = Color.Black, surfaceDim = Color.Black
)

/**
 * Matching is exact and case-sensitive, so any other spelling or an empty string falls to the
 * primary container pair; first is the fill, second is its content color.
 */
@Composable
fun sectionColors(category: String): Pair<Color, Color> {
    val colorScheme = MaterialTheme.colorScheme
    return when (category) {
        "Colmado", "Bebidas no alcohólicas" -> colorScheme.secondaryContainer to colorScheme.onSecondaryContainer
        "Limpieza" -> colorScheme.tertiaryContainer to colorScheme.onTertiaryContainer
        else -> colorScheme.primaryContainer to colorScheme.onPrimaryContainer
    }
}

@Composable
fun BrandBanner(title: String, description: String? = null, green: Boolean = false, body: (@Composable () -> Unit)? = null) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(24.dp)
    // Only the green variant follows the theme; the default gradient and white text are fixed, so
    // they look the same in dark mode.
    val brush = if (green) Brush.horizontalGradient(listOf(scheme.secondaryContainer, scheme.surfaceContainerHigh)) else Brush.horizontalGradient(listOf(Color(0xFFB3360C), Color(0xFFD64E00)))
    val foreground = if (green) scheme.onSurface else Color.White
    // Surface clips its content to the rounded shape, so the gradient drawn inside gets the 24 dp
    // corners.
    Surface(Modifier.fillMaxWidth(), shape = shape) {
        // Background comes before padding in the chain, so the gradient also fills the 17 dp
        // inset.
        Column(Modifier.background(brush).padding(17.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Text(title, color = foreground, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            description?.let { Text(it, color = foreground, style = MaterialTheme.typography.bodyMedium) }
            // Optional slot drawn last, below the title and description, with the same 11 dp
            // spacing.
            body?.invoke()
        }
    }
}

/**
 * Draws a map-pin glyph in the theme's secondary color, followed by the label in that same color.
 */
@Composable
fun LocationLabel(label: String, modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.secondary
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(16.dp, 19.dp)) {
            val pin = Path().apply {
                // The path starts at the bottom tip and runs up the left side, over the top, and
                // down the right side back to the tip.
                moveTo(size.width / 2f, size.height)
                cubicTo(size.width * .3f, size.height * .7f, 0f, size.height * .6f, 0f, size.height * .4f)
                // The control points sit at -0.12 of the height, above the canvas, yet the curve's
                // apex lands at about 0.01 of the height: 0.125·0.4 + 0.75·(-0.12) = 0.01, so the
                // top stays just inside.
                cubicTo(0f, -size.height * .12f, size.width, -size.height * .12f, size.width, size.height * .4f)
                cubicTo(size.width, size.height * .61f, size.width * .7f, size.height * .73f, size.width / 2f, size.height)
                close()
            }
            drawPath(pin, color = color)
            // On the 16 by 19 dp canvas this hole has a radius of 2.56 dp and is centered 6.84 dp
            // from the top.
            drawCircle(Color.White, radius = size.width * .16f, center = Offset(size.width / 2f, size.height * .36f))
        }
        Text(label, color = color, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun BusinessImage(business: Business, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended after the caller's modifier; at 344 dp wide the 2.15 ratio gives
    // about 160 dp of height.
    val frame = modifier.fillMaxWidth().aspectRatio(2.15f)
    // With no imageUrl, the placeholder gets the same frame and shows profileImageUrl when one
    // exists.
    if (business.imageUrl != null) AsyncImage(business.imageUrl, business.name, frame, contentScale = ContentScale.Crop) else BusinessPlaceholder(frame, business.profileImageUrl)
}

@Composable
fun BusinessPlaceholder(modifier: Modifier, profile: String? = null) {
    val brush = Brush.horizontalGradient(listOf(Color(0xFF142436), Color(0xFF394B5E)))
    Box(modifier.background(brush), contentAlignment = Alignment.Center) {
        // The profile image and the icon pass a null description, so accessibility services skip
        // them; without a profile, a cart icon appears.
        if (profile != null) AsyncImage(profile, null, Modifier.size(54.dp), contentScale = ContentScale.Fit) else Icon(Icons.Outlined.ShoppingCart, null, Modifier.size(44.dp), tint = Color(0xFFFF792B))
    }
}
