/*
 * Wraps content in the app theme. It picks the light or dark palette and rebuilds the Android
 * Context and Configuration so that their night-mode bits follow `dark` rather than the system
 * setting. All three values are provided together, so colour tokens and resource lookups agree.
 * The rebuilt pair is remembered per context, base configuration and flag.
 */
package io.github.calnozo.snapshore.ui.theme

import android.content.res.Configuration
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * The palette of the current theme; light by default.
 */
internal val LocalSnapshoreColors = staticCompositionLocalOf { LightColors }

@Composable
fun SnapshoreTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val base = LocalConfiguration.current
    // Context and Configuration whose night bits follow `dark`, so resources resolve for that mode.
    val (themed, config) = remember(context, base, dark) {
        val qualifier = if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        val newConfig = Configuration(base)
        // The night bits are cleared and then replaced. For example, if the system is in night
        // mode and dark is false, the result is UI_MODE_NIGHT_NO.
        newConfig.uiMode = base.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or qualifier
        context.createConfigurationContext(newConfig) to newConfig
    }
    CompositionLocalProvider(
        LocalSnapshoreColors provides if (dark) DarkColors else LightColors,
        LocalContext provides themed,
        LocalConfiguration provides config,
        content = content,
    )
}
