package io.github.calnozo.snapshore.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * One theme's palette, in the order that [LightColors] and [DarkColors] pass it.
 */
data class SnapshoreColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val ink: Color,
    val ink2: Color,
    val muted: Color,
    val lime: Color,
    val onLime: Color,
    val limeStrong: Color,
    val limeSoft: Color,
    val pillDark: Color,
    val onDark: Color,
    val white: Color,
    val black: Color,
    val danger: Color,
    val dangerFill: Color,
    val onDanger: Color,
    val dangerSoft: Color,
    val warn: Color,
    val onWarn: Color,
    val amber: Color,
    val glass: Color,
    val glassEdge: Color,
    val scrim: Color,
    val shade: Color,
    val shadeSoft: Color,
    val mist: Color,
    val mistRaised: Color,
    val mistLine: Color,
)

/** Reads the palette that [SnapshoreTheme] provides. */
object Snapshore {
    val colors: SnapshoreColors
        @Composable @ReadOnlyComposable
        get() = LocalSnapshoreColors.current
}
