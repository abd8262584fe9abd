/*
 * Defines the app's text styles as fixed Compose TextStyle values held in one object. Every style
 * shares sansFamily and cssLineHeight, so changing either changes them all. Sizes and line heights
 * are in sp and tracking is in em, so tracking grows with each style's size. No style applies a
 * case transform itself; being in uppercase is the only marker.
 */
package io.github.calnozo.snapshore.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Text styles. All share the sans family; figure styles use tabular numerals ("tnum"),
 * and [label] is listed in [uppercase].
 */
object SnapshoreType {
    const val ACCENT_SCALE = 1.08f

    /**
     * Tracking of -0.040em at 64sp gives about -2.56sp per glyph, and a 63sp line height sits just
     * under the font size, which sets display lines tightly.
     */
    val displayXl = TextStyle(fontSize = 64.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, letterSpacing = (-0.040).em, lineHeight = 63.sp, lineHeightStyle = cssLineHeight)
    val displayLg = TextStyle(fontSize = 52.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, letterSpacing = (-0.035).em, lineHeight = 54.sp, lineHeightStyle = cssLineHeight)
    val displayMd = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, letterSpacing = (-0.040).em, lineHeight = 40.sp, lineHeightStyle = cssLineHeight)
    val headline  = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, letterSpacing = (-0.030).em, lineHeight = 37.sp, lineHeightStyle = cssLineHeight)

    val titleLg   = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, letterSpacing = (-0.030).em, lineHeight = 30.sp, lineHeightStyle = cssLineHeight)
    /**
     * From here down to titleSm the weight changes to Medium, so these styles rely on weight
     * rather than size alone to stand apart from body.
     */
    val title     = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = sansFamily, letterSpacing = (-0.010).em, lineHeight = 26.sp, lineHeightStyle = cssLineHeight)
    /**
     * There is no letterSpacing here, so the font's default tracking applies.
     */
    val titleSm   = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = sansFamily, lineHeight = 24.sp, lineHeightStyle = cssLineHeight)
    val body      = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, lineHeight = 22.sp, lineHeightStyle = cssLineHeight)
    val bodySm    = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, lineHeight = 18.sp, lineHeightStyle = cssLineHeight)
    /**
     * This style has the same size and weight as body but a 20sp line height instead of 22sp, so
     * button text sits in a shorter line box.
     */
    val button    = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, lineHeight = 20.sp, lineHeightStyle = cssLineHeight)
    // label: 6% tracking, medium — see also the `uppercase` set below.
    val label     = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = sansFamily, letterSpacing = 0.06.em, lineHeight = 16.sp, lineHeightStyle = cssLineHeight)

    /**
     * The "tnum" feature makes every digit the same width, so a number whose value changes keeps
     * its layout width.
     */
    val numeral   = TextStyle(fontSize = 44.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, fontFeatureSettings = "tnum", letterSpacing = (-0.030).em, lineHeight = 44.sp, lineHeightStyle = cssLineHeight)
    val stat      = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, fontFeatureSettings = "tnum", letterSpacing = (-0.020).em, lineHeight = 29.sp, lineHeightStyle = cssLineHeight)

    /**
     * Positive tracking of 0.04em at 31sp adds about 1.24sp between glyphs to spread out the
     * characters.
     */
    val code      = TextStyle(fontSize = 31.sp, fontWeight = FontWeight.Medium, fontFamily = sansFamily, fontFeatureSettings = "tnum", letterSpacing = 0.04.em, lineHeight = 34.sp, lineHeightStyle = cssLineHeight)
    val data      = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = sansFamily, fontFeatureSettings = "tnum", lineHeight = 18.sp, lineHeightStyle = cssLineHeight)

    /** Slight negative tracking for accented text. */
    val accentTracking = (-0.010).em

    /** Styles rendered in upper case. */
    val uppercase: Set<TextStyle> = setOf(label)
}
