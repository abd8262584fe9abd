package io.github.calnozo.snapshore.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing / radius / stroke / shadow tokens (4dp base).
 */
object SnapshoreDimens {
    // Spacing scale — spaceN = N × 4dp.
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 20.dp
    val space6 = 24.dp
    val space7 = 28.dp
    val space8 = 32.dp
    val space12 = 48.dp

    // Radii
    val radiusXl = 32.dp
    val radiusLg = 28.dp
    val radiusMd = 24.dp
    val radiusSm = 18.dp
    val radiusXs = 12.dp
    val radiusTile = 10.dp
    /**
     * Larger than any component; Compose scales oversized corners down to half the shorter side,
     * giving pill or circle ends.
     */
    val radiusFull = 9999.dp

    // Strokes
    val stroke = 1.dp
    val strokeBold = 2.dp

    // Shadows
    val shadowY = 18.dp
    val shadowBlur = 50.dp
    val shadowSmY = 4.dp
    val shadowSmBlur = 16.dp
}
