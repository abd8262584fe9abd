package io.github.calnozo.snapshore.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle

import io.github.calnozo.snapshore.R

/** Light scheme. */
val LightColors = SnapshoreColors(
    Color(0xFFFFFFFF),
    Color(0xFFF4F4F4),
    Color(0xFFEBEBEB),
    Color(0xFFD9D9D9),
    Color(0xFF0B0B0B),
    Color(0xFF3A3A3A),
    Color(0xFF6E6E6E),
    Color(0xFFACE279),
    Color(0xFF0B0B0B),
    Color(0xFF6DA23C),
    Color(0xFFEEF8E3),
    Color(0xFF0B0B0B),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFF0B0B0B),
    Color(0xFFC93636),
    Color(0xFFC93636),
    Color(0xFFFFFFFF),
    Color(0xFFFDF0F0),
    Color(0xFFFFF5E0),
    Color(0xFF7A4B00),
    Color(0xFFF2B544),
    Color(0xA3FFFFFF),
    Color(0xB3FFFFFF),
    Color(0x73080A06),
    Color(0x240F190A),
    Color(0x140F190A),
    Color(0xFFEEF1EA),
    Color(0xFFFFFFFF),
    Color(0xFFDCE3D3),
)

/** Dark scheme. */
val DarkColors = SnapshoreColors(
    Color(0xFF0E100D),
    Color(0xFF181B16),
    Color(0xFF22261F),
    Color(0xFF2E3329),
    Color(0xFFF2F4EE),
    Color(0xFFCDD2C7),
    Color(0xFF9AA294),
    Color(0xFFACE279),
    Color(0xFF0B0B0B),
    Color(0xFF6DA23C),
    Color(0xFF1F2A16),
    Color(0xFFF2F4EE),
    Color(0xFF0B0B0B),
    Color(0xFFFFFFFF),
    Color(0xFF0B0B0B),
    Color(0xFFF06A6A),
    Color(0xFFC93636),
    Color(0xFFFFFFFF),
    Color(0xFF3A1A1A),
    Color(0xFF2E2412),
    Color(0xFFFFD58A),
    Color(0xFFF2B544),
    Color(0x9E121510),
    Color(0x1FFFFFFF),
    Color(0x73080A06),
    Color(0x80000000),
    Color(0x59000000),
    Color(0xFF141712),
    Color(0xFF262B22),
    Color(0xFF353B30),
)

// --- Typography. Outfit is a bundled variable font (res/font/outfit_variable);
// each weight pins the variation axis to match its FontWeight (400 and 500). ---

val sansFamily = FontFamily(
    Font(R.font.outfit_variable, weight = FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.outfit_variable, weight = FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))),
)

// Instrument Serif italic, used for the brand look.
val serifFamily = FontFamily(
    Font(R.font.instrument_serif_italic, weight = FontWeight.Normal, style = FontStyle.Italic),
)

/** Centers text vertically within its line height without trimming the
 *  font's ascent or descent. */
internal val cssLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)
