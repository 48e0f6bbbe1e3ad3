/*
 * Bundles an admin section with the label, icon and color used to present it.
 */
package com.jalritec.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AdminShortcut(
    val destination: AdminSection,
    val label: String,
    val icon: ImageVector,
    val color: Color
)
